package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

import text.MapUtils;

/**
 * This is a simple extension to FLTextView which allows us to specify a range
 * within which the text should be displayed in one color, and outside of which it
 * should be displayed in another.
 */
public class SplitColorTextView extends FLTextView {
    /**
     * clipStart and clipEnd are pixel x positions, clamped to [0, width] when they are set.
     */
    private int baseColor;
    private int highlightColor;
    private int clipStart;
    private int clipEnd;

    public SplitColorTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Single-pass cases: an exact [0, width] range draws everything in the highlight color,
        // and an empty range draws everything in the base color.
        if ((clipStart <= 0 && clipEnd >= getWidth()) ||
                clipStart == clipEnd) {
            if (clipStart == 0 && clipEnd == getWidth()) {
                setTextColor(highlightColor);
            } else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
            return;
        }

        // There is a clip range that does not include the whole view, so we
        // draw up to three rects, changing colors as necessary.

        // First clip range
        canvas.save();
        // Each pass draws the full text clipped to one band. For example, with width 300 and range
        // 100..200, [0,100) is base, [100,200) is highlight and [200,300) is base.
        setTextColor(baseColor);
        canvas.clipRect(0, 0, clipStart, getHeight());
        super.onDraw(canvas);
        canvas.restore();

        // Second clip range
        canvas.save();
        setTextColor(highlightColor);
        canvas.clipRect(clipStart, 0, clipEnd, getHeight());
        super.onDraw(canvas);
        canvas.restore();

        // Third clip range
        canvas.save();
        setTextColor(baseColor);
        canvas.clipRect(clipEnd, 0, getWidth(), getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Change the base color, the highlight color, and the highlighted range.
     * Values greater than the view width are clipped. So a clip of [0,
     * Integer.MAX_VALUE] would show the whole view in the highlight color.
     *
     * @param baseColor The default color of the label.
     * @param highlightColor The selected color of the label.
     * @param clipStart The first pixel to be colored with the
     * highlightedColor.
     * @param clipEnd The first pixel after clipStart where the color
     * will no longer be highlightedColor.
     */
    public void setColorsAndRange(int baseColor, int highlightColor, int clipStart, int clipEnd) {
        this.baseColor = baseColor;
        this.highlightColor = highlightColor;
        // The clamp uses the width at call time. Before layout the width is 0, so both values
        // become 0 and the text draws in the base color.
        clipStart = MapUtils.clamp(clipStart, 0, getWidth());
        clipEnd = MapUtils.clamp(clipEnd, 0, getWidth());
        // Colors are always stored, but invalidate() runs only when the range changes. A
        // color-only change shows on the next redraw.
        if (clipStart != this.clipStart || clipEnd != this.clipEnd) {
            this.clipStart = clipStart;
            this.clipEnd = clipEnd;
            invalidate();
        }
    }
}
