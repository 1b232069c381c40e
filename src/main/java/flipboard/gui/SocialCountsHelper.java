/*
 * Builds a one-line activity summary for a feed item and its cross posts, and gives per-service
 * labels for the like action and its error titles. Each positive like, comment and share count is
 * stored under a "singular/plural" format key chosen from the service config, and counts under an
 * equal key add up across services. buildSummary then takes the singular half for a total of 1 and
 * the plural half otherwise, formats it with the count, and joins the entries with a separator in
 * first-insertion order.
 */
package flipboard.gui;

import android.content.Context;

import flipboard.core.R;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import text.StringFormatter;

public class SocialCountsHelper {

    private static void addCounts(Context context,  HashMap<String, Integer> countsMap, String serviceName, CommentaryResult.Item commentary) {
        // The service config decides the wording for this service's likes and shares.
        ConfigService config = FlipboardManager.getInstance().getOrCreateConfigService(serviceName);

        // Zero counts are skipped. A null format, for hidden likes or missing share words, is
        // dropped in addCount.
        if (commentary.likeCount() > 0) {
            addCount(countsMap, likeFormat(context, config), commentary.likeCount());
        }

        if (commentary.commentCount() > 0) {
            addCount(countsMap, commentFormat(context, config), commentary.commentCount());
        }

        if (commentary.shareCount() > 0) {
            addCount(countsMap, shareFormat(context, config), commentary.shareCount());
        }
    }

    private static void addCount(HashMap<String, Integer> countsMap, String key, int count) {
        // A null key means the service has no wording for this count, so it is left out of the
        // summary.
        if (key == null) {
            return;
        }

        if (count > 0) {
            Integer currentCount = countsMap.get(key);
            // Example: 3 likes on the item and 2 likes on a cross post whose service yields the
            // same format key are stored as 5.
            countsMap.put(key, currentCount != null ? count + currentCount : count);
        }
    }

    public static String buildSummary(Context context, FeedItem item) {
        // Count activity
        LinkedHashMap<String, Integer> countsMap = new LinkedHashMap<String, Integer>();
        addCounts(context, countsMap, item.getService(), item.getCommentary());

        List<FeedItem> crossPosts = item.getCrossPosts();
        if (crossPosts != null) {
            for (FeedItem crossPost : crossPosts) {
                addCounts(context, countsMap, crossPost.getService(), crossPost.getCommentary());
            }
        }

        if (countsMap.isEmpty()) {
            // An empty string comes back when no count was positive or every format was null.
            return "";
        }

        // Build summary
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<String, Integer> entry : countsMap.entrySet()) {
            if (summary.length() > 0) {
                summary.append(context.getString(R.string.list_tags_separator));
            }
            String key = entry.getKey();
            int count = entry.getValue();
            // The key is split at its first slash. With the share words share and shares, the key
            // "%d share/%d shares" and a count of 4 give "%d shares", which formats to "4 shares".
            int ix = key.indexOf('/');
            if (ix >= 0) {
                if (count == 1) { // singular form
                    key = key.substring(0, ix);
                } else {
                    key = key.substring(ix + 1);
                }
                summary.append(StringFormatter.format(key, count));
                continue;
            }

            // An entry whose key has no slash is not appended; only a warning is logged.
            FlipboardManager.getInstance( ).getLogger().warn("invalid activity counts key format: %s", key);
        }

        return summary.toString();
    }

    /**
     * Comments use the same resource pair for every service.
     */
    private static String commentFormat(Context context, ConfigService serviceConfig) {
        return StringFormatter.format("%s/%s",
                context.getResources().getString(R.string.comment_single_inline_format),
                context.getResources().getString(R.string.comments_multiple_inline_format));
    }

    private static String likeFormat(Context context, ConfigService config) {
        String format;
        // Services that hide likes in the social card produce no likes entry.
        if (config.hideLikesInSocialCard) {
            return null; // no likes
        }
        String setting = config.likeActionType;
        if (setting != null) {
            // "favorite" uses the favorited wording, and "plusOne" uses the plus-one people format
            // for both halves. Any other value, or no value, uses the liked wording.
            if (setting.equals("favorite")) {
                format = StringFormatter.format("%s/%s",
                        context.getResources().getString(R.string.favorited_this_inline_n_person_format),
                        context.getResources().getString(R.string.favorited_this_inline_n_people_format));
            } else if (config.likeActionType.equals("plusOne")) {
                format = StringFormatter.format("%s/%s",
                        context.getResources().getString(R.string.plus_oned_this_inline_n_people_format),
                        context.getResources().getString(R.string.plus_oned_this_inline_n_people_format));
            } else {
                //  STAR or LIKE
                format = StringFormatter.format("%s/%s",
                        context.getResources().getString(R.string.liked_this_inline_n_person_format),
                        context.getResources().getString(R.string.liked_this_inline_n_people_format));
            }
        } else {
            format = StringFormatter.format("%s/%s",
                    context.getResources().getString(R.string.liked_this_inline_n_person_format),
                    context.getResources().getString(R.string.liked_this_inline_n_people_format));
        }
        return format;
    }

    private static String shareFormat(Context context, ConfigService config) {
        String singular = config.singularShareItemString();
        String multiple = config.pluralShareItemString();
        // The share entry is dropped when the service lacks either word.
        if (singular == null || multiple == null) {
            return null;
        } else {
            // The key keeps the same "singular/plural" shape that buildSummary splits.
            return "%d " + singular + "/%d " + multiple;
        }
    }

    /**
     * plusOne, star and favorite get their own labels. Any other value, including null, gets the
     * like label.
     */
    public static String getSocialActionLabel(Context context, ConfigService serviceConfig) {
        // Find the appropriate label for the action button for this service (eg. 'Like' or 'Star' or 'Favorite')
        String socialAction = serviceConfig.likeActionType;
        if (socialAction != null) {
            switch (socialAction) {
            case "plusOne":
                return context.getString(R.string.social_action_plusone);
            case "star":
                return context.getString(R.string.social_action_star);
            case "favorite":
                return context.getString(R.string.social_action_favorite);
            }
        }
        return context.getString(R.string.social_action_like);
    }

    /**
     * liking picks the title for the action itself; false picks the title for undoing it. The
     * service action is matched the same way as in getSocialActionLabel.
     */
    public static String getErrorTitle(Context context, ConfigService serviceConfig, boolean liking) {
        String socialAction = serviceConfig.likeActionType;
        if (socialAction != null) {
            switch (socialAction) {
            case "plusOne":
                return context.getString(liking ? R.string.plusone_error_title : R.string.unplusone_error_title);
            case "star":
                return context.getString(liking ? R.string.star_error_title : R.string.unstar_error_title);
            case "favorite":
                return context.getString(liking ? R.string.favorite_error_title : R.string.unfavorite_error_title);
            }
        }
        return context.getString(liking ? R.string.like_error_title : R.string.unlike_error_title);
    }
}
