package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

/**
 * A FeedItemView that displays a pagebox.
 */
public interface PageboxItem extends FeedItemView {
    /**
     * Supplies the group whose render hints choose the pagebox type.
     */
    void setPagebox(SidebarGroup group);
}
