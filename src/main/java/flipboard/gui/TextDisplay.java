package flipboard.gui;

/**
 * Common setters of views that display text.
 */
public interface TextDisplay {
    /**
     * These signatures match View and TextView, so a TextView subclass implements this interface
     * with no extra code.
     */
    void setVisibility(int visibility);

    void setTextColor(int color);

    void setText(CharSequence text);
}
