/*
 * A row of tab views that draws the tab bar's decoration itself: a faint bottom border, a
 * selection indicator that slides and blends color between adjacent tabs, badge dots on icon tabs,
 * and a split color on text tabs. The owning tab layout fills iconViews, textViews and
 * badgeCounts, and calls setScrollPosition as the pager moves. onDraw then reads selectedPosition
 * and positionOffset to place the indicator. onMeasure widens tabs narrower than an equal share so
 * that short tab rows fill the available width.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.prefs.ViewUtils;
import flipboard.core.R;
import flipboard.gui.SplitColorTextView;
import text.ColorUtils;
import text.ColorUtils2;

import java.util.ArrayList;
import java.util.List;

class TabStrip extends LinearLayout {
    /**
     * Alpha of 11 out of 255, applied to the resolved border color so the line is faint.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_ALPHA = 11;
    /**
     * Keyed by tab index. A positive count draws a dot over the icon at that index in iconViews.
     */
    public final SparseIntArray badgeCounts;
    /**
     * Filled by the owning layout in child order, so index i here is child i.
     */
    public final List<ImageView> iconViews;
    private final int indicatorHeight;
    private final IndicatorColors indicatorColors;
    private final Paint indicatorPaint;
    private final Paint underlinePaint;
    private final Paint dotPaint;
    private final int dotRadius;
    private final int underlineHeight;
    /**
     * Scratch list that is refilled in each onMeasure pass and cleared at its end.
     */
    private final List<View> narrowViews;
    public ArrayList<SplitColorTextView> textViews;
    /**
     * -1 until an icon has been highlighted, so there is nothing to un-highlight the first time.
     */
    private int previousIndex;
    /**
     * Fraction from 0 to 1 of the way from selectedPosition toward the next tab.
     */
    private float positionOffset;
    private int selectedColor;
    private int selectedPosition;
    private int unselectedColor;
    private boolean hideBottomBorder;
    private ColorFilter unselectedFilter;
    private ColorFilter selectedFilter;

    static class IndicatorColors {
        private int[] colors;

        IndicatorColors() {
        }

        /**
         * Colors repeat cyclically; with 3 colors, position 4 uses index 1.
         */
        public final int getColorAt(int position) {
            return this.colors[position % this.colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        previousIndex = -1;
        iconViews = new ArrayList(5);
        textViews = new ArrayList();
        badgeCounts = new SparseIntArray(5);
        narrowViews = new ArrayList(5);
        // ViewGroups skip onDraw by default, so without this call the border, indicator and dots
        // would never be painted.
        setWillNotDraw(false);
        Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        // The border color is resolved from a theme attribute and given alpha 11.
        int bottomBorderColor = withAlpha(ViewUtils.resolveAttributeColor(context, 16842800), DEFAULT_BOTTOM_BORDER_ALPHA);
        int[] iArr = new int[1];
        this.selectedColor = ViewUtils.getColor(context, R.color.brand_red);
        // The one-element array holding the selected color becomes the initial indicator palette.
        iArr[0] = this.selectedColor;
        this.unselectedColor = ViewUtils.getColor(context, R.color.nav_gray);
        this.unselectedFilter = ColorUtils2.createColorFilterForResource(context, R.color.nav_gray);
        this.selectedFilter = ColorUtils2.createColorFilter(this.selectedColor);

        this.indicatorColors = new IndicatorColors();
        this.indicatorColors.setColors(iArr);
        // A 2 dp border height, in pixels.
        this.underlineHeight = (int) (2.0f * density);
        this.underlinePaint = new Paint();
        this.underlinePaint.setColor(bottomBorderColor);
        this.indicatorHeight = res.getDimensionPixelSize(R.dimen.tab_strip_selected_indicator_height);
        this.indicatorPaint = new Paint();
        this.dotRadius = (int) (3.0f * density);
        this.dotPaint = new Paint(1);
        this.dotPaint.setColor(this.selectedColor);
    }

    private static int withAlpha(int color, byte alpha) {
        // Keeps the red, green and blue channels and replaces only the alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        // Rounds to the nearest tab, so the icon highlight switches halfway through a swipe.
        // Position 2 with offset 0.6 gives 3; offset 0.4 gives 2.
        int offsetPosition = (int) ((((float) position) + positionOffset) + 0.5f);
        // Only icon mode recolors here, and only when the rounded index changes; text tabs are
        // recolored in onDraw.
        if (!this.iconViews.isEmpty() && offsetPosition != this.previousIndex) {
            if (this.previousIndex != -1) {
                ((ImageView) this.iconViews.get(this.previousIndex)).setColorFilter(this.unselectedFilter);
            }
            ((ImageView) this.iconViews.get(offsetPosition)).setColorFilter(this.selectedFilter);
            this.previousIndex = offsetPosition;
        }
        // Always redraws so the indicator follows even small offset changes.
        invalidate();
    }

    public void setHideBottomBorder(boolean hide) {
        this.hideBottomBorder = hide;
    }

    public void setSelectedColor(int color) {
        this.selectedColor = color;
        // No invalidate here, so the new color shows on the next draw.
        this.selectedFilter = ColorUtils2.createColorFilter(this.selectedColor);
    }

    void setIndicatorColors(int... colors) {
        this.indicatorColors.setColors(colors);
        invalidate();
    }

    public void setUnselectedColor(int color) {
        this.unselectedColor = color;
        this.unselectedFilter = ColorUtils2.createColorFilter(color);
    }

    void setBadgeCount(int index, int count) {
        // Redraws only when the count actually changes.
        if (this.badgeCounts.get(index) != count) {
            this.badgeCounts.put(index, count);
            invalidate();
        }
    }

    public int getLayoutDirection() {
        // Always reports direction 0, which the platform defines as left to right, so tabs lay out
        // left to right in any locale.
        return 0;
    }

    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int tabCount = getChildCount();
        int right;
        if (!this.hideBottomBorder) {
            // Full-width border along the bottom edge, underlineHeight pixels tall.
            canvas.drawRect(0.0f, (float) (height - this.underlineHeight), (float) getWidth(), (float) height, this.underlinePaint);
        }
        if (tabCount > 0) {
            int selectedColor;
            View selectedTitle = getChildAt(this.selectedPosition);
            int left = selectedTitle.getLeft();
            right = selectedTitle.getRight();
            selectedColor = this.indicatorColors.getColorAt(this.selectedPosition);
            // Mid-swipe, each edge of the indicator is interpolated toward the next tab. For
            // example, left 100 and next left 300 at offset 0.25 give 150.
            if (this.positionOffset > 0.0f && this.selectedPosition < getChildCount() - 1) {
                int nextColor = this.indicatorColors.getColorAt(this.selectedPosition + 1);
                if (selectedColor != nextColor) {
                    // The color is blended only when adjacent tabs have different colors.
                    selectedColor = ColorUtils.blendColors(selectedColor, nextColor, this.positionOffset);
                }
                View nextTitle = getChildAt(this.selectedPosition + 1);
                left = (int) ((((float) left) * (1.0f - this.positionOffset)) + (this.positionOffset * ((float) nextTitle.getLeft())));
                right = (int) ((((float) right) * (1.0f - this.positionOffset)) + (this.positionOffset * ((float) nextTitle.getRight())));
            }
            this.indicatorPaint.setColor(selectedColor);
            canvas.drawRect((float) left, (float) (height - this.indicatorHeight), (float) right, (float) height, this.indicatorPaint);
            for (int i = 0; i < this.badgeCounts.size(); i++) {
                if (this.badgeCounts.valueAt(i) > 0) {
                    // The badge key is used as an index into iconViews, so badges are drawn only
                    // against icon tabs.
                    ImageView tabIcon = (ImageView) this.iconViews.get(this.badgeCounts.keyAt(i));
                    // The dot is centered 30% in from the icon's right edge and 30% down from its
                    // top.
                    canvas.drawCircle(((float) tabIcon.getRight()) - (((float) tabIcon.getWidth()) * 0.3f), ((float) tabIcon.getTop()) + (((float) tabIcon.getHeight()) * 0.3f), (float) this.dotRadius, this.dotPaint);
                }
            }
            for (SplitColorTextView splitTextView : this.textViews) {
                SplitColorTextView tabText = splitTextView;
                // The range is given relative to each tab's left edge, so only the part under the
                // indicator takes the selected color. An indicator spanning 150 to 330 over a tab
                // at left 200 gives the range -50 to 130.
                tabText.setColorsAndRange(this.unselectedColor, this.selectedColor, left - tabText.getLeft(), right - tabText.getLeft());
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int availableSpace = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();
        if (childCount > 0) {
            // Equal share of the width for each tab; tabs narrower than this are candidates for
            // stretching.
            final int minWidth = availableSpace / childCount;
            // Starts at the full width and loses the width of each tab at or above the share,
            // leaving the space to split among the narrow tabs.
            int remainingSpacePerItem = availableSpace;
            int totalWidth = 0;

            for (int i = 0; i < childCount; i++) {
                View currentTextView = getChildAt(i);
                int currentItemWidth = currentTextView.getMeasuredWidth();
                if (currentItemWidth < minWidth) {
                    narrowViews.add(currentTextView);
                } else {
                    remainingSpacePerItem = remainingSpacePerItem - currentItemWidth;
                }
                totalWidth += currentItemWidth;
            }
            // If the total is under the width, the tabs below the equal share are stretched; when
            // none is below it, nothing is stretched. For example, 1000 px with widths 300, 100, 100, 100
            // gives the three narrow tabs 700 / 3 = 233 each.
            if (totalWidth < availableSpace && !narrowViews.isEmpty()) {
                // Compensate for narrow views:
                int newWidth = remainingSpacePerItem / narrowViews.size();
                for (View currentThinView : narrowViews) {
                    // Narrow tabs are re-measured at the new width while keeping their measured
                    // height.
                    currentThinView.measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(currentThinView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            // Cleared so the next measure pass starts from an empty list.
            narrowViews.clear();
        }
    }
}
