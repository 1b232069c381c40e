/*
 * Contract for a view that shows one feed item. The view is bound to a section, an overriding
 * section and an item, exposes its item and root view, and reports whether it accepted a top
 * offset and whether it can collapse.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that displays a feed item.
 */
public interface FeedItemView {
    boolean setTopOffset(int topOffset);

    FeedItem getItem();

    View getView();

    void bind(Section section, Section overridingSection, FeedItem item);

    /**
     * Passes the three arguments straight to bind, so an implementation only has to supply bind.
     */
    default void setItem(Section section, Section overridingSection, FeedItem item) { bind(section, overridingSection, item); }

    boolean isCollapsible();
}
