package flipboard.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A group of items that goes with a section besides its feed: a sidebar list (magazines,
 * contributors, metrics) or a pagebox shown between the pages.
 */
public class SidebarGroup {
    public String groupId;
    public String title;
    public String description;
    public String usageType;
    public boolean showInline;
    public List<FeedItem> items;
    public List<Metric> metrics;
    public List<RenderHints> renderHints = new ArrayList<>();

    /**
     * How and where a group is shown: type is "sidebar" or a pagebox type; pageIndex is the page a
     * pagebox goes on.
     */
    public static class RenderHints {
        /**
         * The pageboxes that are a page of their own, with no items.
         */
        public static final List<String> EDU_MODULES = Arrays.asList(
                "pageboxCreateAccount",
                "pageboxAddService",
                "pageboxFindFriends",
                "pageboxCompleteProfile");

        public String type;
        public int pageIndex;
        public Image backgroundImage;
    }

    public boolean isMagazineUsageType() {
        return "magazines".equals(usageType);
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * The render hints of a pagebox; null when the group is no pagebox.
     */
    public RenderHints getPageboxHints() {
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                if (hints.type != null && hints.type.startsWith("pagebox")) {
                    return hints;
                }
            }
        }
        return null;
    }
}
