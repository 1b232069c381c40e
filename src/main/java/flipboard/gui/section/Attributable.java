package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows who an item comes from, bound to the item in its section, and drawn light on
 * dark pages when inverted.
 */
public interface Attributable {
    void bind(Section section, FeedItem item);

    void setInverted(boolean inverted);
}
