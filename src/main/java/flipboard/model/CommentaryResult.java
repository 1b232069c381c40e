package flipboard.model;

import java.util.Collections;
import java.util.List;

/** The commentary of a list of items or sections, one {@link Item} each. */
public class CommentaryResult {
    public List<Item> items = Collections.emptyList();

    /** The counts of the first item, for a profile or a magazine. */
    public List<Metric> getProfileMetrics() {
        return items.isEmpty() ? null : items.get(0).profileMetrics;
    }

    /** The counts and commentary of one item or section; the JSON keys are the field names. */
    public static class Item {
        public String id;
        public String socialId;
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public int subscribersCount;
        public int authorFollowerCount;
        public Integer authorFediverseFollowerCount;
        public List<Metric> profileMetrics;
        public List<Commentary> commentary;
        /** The commentary shown to everyone (not only to the user's network), when the server sends it. */
        public List<Commentary> global;

        public int commentCount() {
            return commentCount;
        }

        public int likeCount() {
            return likeCount;
        }

        public int shareCount() {
            return shareCount;
        }

        /** The like count, or 0 where counts are hidden. */
        public int likeCount(boolean hidden) {
            return hidden ? 0 : likeCount;
        }

        /** The share count, or 0 where counts are hidden. */
        public int shareCount(boolean hidden) {
            return hidden ? 0 : shareCount;
        }
    }
}
