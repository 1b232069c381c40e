/*
 * A frame layout that inflates the given layout resource into itself when it is created. After
 * that it acts as an inert feed item view: it holds no item, ignores binding and top offsets, and
 * is never collapsible.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * View with just a constructor that inflates a layout on creation.
 */
public class InflatedItemView extends FrameLayout implements FeedItemView {

    public InflatedItemView(Context context, ViewGroup parent, int resource) {
        super(context);
        // With attachToRoot set to true, the inflated hierarchy becomes this frame's children.
        LayoutInflater.from(context).inflate(resource, this, true);
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        // Returning false tells the caller that the offset was not applied.
        return false;
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section section, Section overridingSection, FeedItem item) {}

    @Override
    public boolean isCollapsible() {
        return false;
    }
}
