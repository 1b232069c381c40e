/*
 * Draws the page indicator for a CarouselView. It is either a row of dots or, when the mode string
 * equals the line resource, a bar split into one segment per page. setScrollPosition stores the
 * current page and the fractional scroll offset and then invalidates, and onDraw picks the drawing
 * for the mode. In line mode, the selected and unselected colors depend on whether the carousel
 * reports the current or the next page as selected, and they blend while a scroll moves between
 * pages whose selection differs. setIndicatorCount triggers a new measure pass, and a count of
 * zero measures to 0x0.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.core.R;
import text.ColorUtils;
import app.prefs.ViewUtils;

/**
 * This view indicates the selected page in a {@link CarouselView}
 */
public class CarouselIndicatorView extends View {
    /**
     * Per instance: a line-mode constructor sets it to 0 for that indicator only.
     */
    private float indicatorSize = 14;
    private int indicatorCount = 0;
    private int currentPosition = 0;
    /**
     * Top offset in pixels taken from indicatorSize, so it is zero for a line-mode indicator.
     */
    private int height;
    private boolean lineMode = false;
    private int spacing;
    private Paint paint;

    private int lineHeight;
    /**
     * The fraction of the way toward the page after currentPosition, as passed to
     * setScrollPosition.
     */
    private float positionOffset = 0;
    private int dotRadius;
    private CarouselView carousel;

    public CarouselIndicatorView(Context context, String mode, CarouselView carousel) {
        super(context);
        if (context.getString(R.string.line).equals(mode)) {
            indicatorSize = 0;
            lineMode = true;
        }
        this.carousel = carousel;
        initPaint();
    }

    private void drawDots(Canvas canvas) {
        int x = dotRadius;
        // Centres each dot one radius below the top offset, so the dots' tops sit at height.
        int y = height + dotRadius;
        // which indicator should look selected
        int selectedDot = (int) (currentPosition + positionOffset + 0.5f);
        for (int n = 0; n < indicatorCount; n++) {
            paint.setColor(selectedDot == n ? getSelectedColor() : getUnselectedColor());
            canvas.drawCircle(x, y, dotRadius, paint);
            // move to next dot's position
            x += dotRadius + spacing + dotRadius;
        }
    }

    private void drawLine(Canvas canvas) {
        // Each page gets an equal integer share of the width inside the side margins. For example,
        // a width of 1000 with spacing 48 and 4 pages gives 904 / 4 = 226 px.
        int indicatorWidth = Math.round((this.getWidth() - (spacing * 2)) / indicatorCount);

        float left = spacing;
        float top = height;
        float bottom = top + lineHeight;

        // The unselected part runs from the left margin to the scroll point, the selected segment
        // spans one page width after it, and the rest up to the right margin is unselected. For
        // example, position 1 with offset 0.5 and width 226 puts the selected segment at 387 to
        // 613.
        float currentLineEnd = left + indicatorWidth * (currentPosition + positionOffset);
        paint.setColor(getUnselectedColor());
        canvas.drawRect(left, top, currentLineEnd, bottom, paint);

        float currentLineStart = currentLineEnd;
        currentLineEnd += indicatorWidth;
        paint.setColor(getSelectedColor());
        canvas.drawRect(currentLineStart, top, currentLineEnd, bottom, paint);

        left = currentLineEnd;
        paint.setColor(getUnselectedColor());
        canvas.drawRect(left, top, getWidth() - spacing, bottom, paint);
    }


    // set up the various sizes, then initialize the paint
    private void initPaint() {
        // initPaint must run after the constructor has chosen the mode, because height is derived
        // from indicatorSize.
        this.height = ColorUtils.dpToPxValue(indicatorSize, getContext());
        this.spacing = ColorUtils.dpToPxValue(16, getContext());
        this.lineHeight = ColorUtils.dpToPxValue(2, getContext());
        this.dotRadius = ColorUtils.dpToPxValue(3, getContext());
        paint = new Paint();
        paint.setAntiAlias(true);
        // The starting color is overwritten on every draw by the color getters.
        paint.setColor(ViewUtils.getColor(getContext(), R.color.white_50));
    }

    /**
     * With no offset it checks the current page; during a scroll it checks the page being moved
     * toward.
     */
    private boolean isNextSelected() {
        if (positionOffset == 0) {
            return carousel.isPageSelected(currentPosition);
        } else {
            return carousel.isPageSelected(currentPosition + 1);
        }
    }

    private boolean isTransitioning() {
        // True only while scrolling between two pages whose selected state differs, which is when
        // the colors blend.
        return positionOffset > 0 && carousel.isPageSelected(currentPosition) != carousel.isPageSelected(currentPosition + 1);
    }

    /**
     * Dots mode always uses white. Line mode uses white when the relevant page is selected and
     * brand red otherwise, and during a transition it blends the two by positionOffset, with the
     * argument order set by which page is selected.
     */
    private int getSelectedColor() {
        int highlightColor = ViewUtils.getColor(getContext(), R.color.white);
        int selectedColor = ViewUtils.getColor(getContext(), R.color.brand_red);
        if (this.lineMode) {
            if (isTransitioning()) {
                if (isNextSelected()) {
                    return ColorUtils.blendColors(selectedColor, highlightColor, positionOffset);
                } else {
                    return ColorUtils.blendColors(highlightColor, selectedColor, positionOffset);
                }
            } else {
                if (isNextSelected()) {
                    return highlightColor;
                } else {
                    return selectedColor;
                }
            }
        }
        return highlightColor;
    }

    /**
     * Same decision as getSelectedColor, but with the half-transparent white and the light
     * separator color for the unselected parts.
     */
    private int getUnselectedColor() {
        int highlightColor = ViewUtils.getColor(getContext(), R.color.white_50);
        int selectedColor = ViewUtils.getColor(getContext(), R.color.separator_light);
        if (this.lineMode) {
            if (isTransitioning()) {
                if (isNextSelected()) {
                    return ColorUtils.blendColors(selectedColor, highlightColor, positionOffset);
                } else {
                    return ColorUtils.blendColors(highlightColor, selectedColor, positionOffset);
                }
            } else {
                if (isNextSelected()) {
                    return highlightColor;
                } else {
                    return selectedColor;
                }
            }
        }
        return highlightColor;
    }

    public void setScrollPosition(int position, float positionOffset) {
        this.currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lineMode) {
            drawLine(canvas);
        } else {
            drawDots(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (indicatorCount == 0) {
            setMeasuredDimension(0, 0);
        } else if (lineMode) {
            // Line mode fills the offered width and is only as tall as the top offset plus the
            // bar.
            int desiredHeight = height + lineHeight;
            int desiredWidth = MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(desiredWidth, desiredHeight);
        } else {
            // Doubling height leaves the same space below the dots as above them. The width
            // example uses a radius of 9 px, spacing of 48 px and 5 dots: 5 × 18 + 4 × 48 = 282
            // px.
            int desiredHeight = dotRadius + dotRadius + height + height;
            int desiredWidth = (indicatorCount * (dotRadius * 2)) + ((indicatorCount - 1) * spacing);
            setMeasuredDimension(desiredWidth, desiredHeight);
        }
    }

    public void setIndicatorCount(int indicatorCount) {
        // Skips the relayout when the count is unchanged.
        if (this.indicatorCount != indicatorCount) {
            this.indicatorCount = indicatorCount;
            requestLayout();
            invalidate();
        }
    }
}
