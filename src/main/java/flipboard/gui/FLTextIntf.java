package flipboard.gui;

/**
 * The app's text views, for code that sets the text of a view found by id without knowing which
 * of them the layout holds.
 */
public interface FLTextIntf {
    CharSequence getText();

    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}
