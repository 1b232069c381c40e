/*
 * Draws hairline dividers between the item views of one section page, using the page template's
 * fractional areas to decide which view edges are interior. setPageData stores the template, items
 * and views and redraws. setSubViewsOrientation chooses whether area geometry is read for vertical
 * or horizontal layout. onDraw pairs each item view with the template area at the same index, so
 * the template needs at least as many areas as there are views.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.core.R;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import java.util.List;

import app.prefs.ViewUtils;

public class SectionPageDividerView extends View {
    private boolean isVertical;
    private List<FeedItem> items;
    private List<FeedItemView> itemViews;
    private Paint paint;
    private SectionPageTemplate pageTemplate;
    private boolean skipMedia;

    public SectionPageDividerView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Rounds f to i decimal places so float sums that should reach an edge compare as 1.0. For
     * example, 0.6667 + 0.3334 = 1.0001 becomes 1.0 with i = 3, and that area is treated as
     * touching the edge.
     */
    private float roundToDecimals(float f, int i) {
        float f2 = (int) Math.pow(10.0d, i);
        return Math.round(f * f2) / f2;
    }

    private void initPaint() {
        Paint paint = new Paint();
        this.paint = paint;
        paint.setColor(ViewUtils.getAttrColor(getContext(), R.attr.dividerDefault));
        this.paint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline one pixel wide at any scale.
        this.paint.setStrokeWidth(0.0f);
    }

    public void setPageData(SectionPageTemplate sectionPageTemplate, List<FeedItem> list, List<FeedItemView> list2, boolean z) {
        this.pageTemplate = sectionPageTemplate;
        this.items = list;
        this.itemViews = list2;
        this.skipMedia = z;
        invalidate();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        float startInset;
        super.onDraw(canvas);
        if (this.itemViews != null) {
            int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.item_space);
            for (int i = 0; i < this.itemViews.size(); i++) {
                SectionPageTemplate.Area area = this.pageTemplate.getAreas(this.isVertical).get(i);
                View view = this.itemViews.get(i).getView();
                List<FeedItem> list = this.items;
                if (list != null && list.size() > 1) {
                    FeedItem feedItem = this.items.get(0);
                    // This check does not depend on i. In phone mode, a page with several items
                    // whose first item is an image or video, or with skipMedia set, gets no
                    // dividers at all.
                    if (FlipboardManager.getInstance().isPhoneMode() && (this.skipMedia || feedItem.isImage() || feedItem.isVideo())) {
                        continue;
                    }
                }
                float y = area.getY(this.isVertical);
                float x = area.getX(this.isVertical);
                float fRoundToDecimals2 = roundToDecimals(area.getWidth(this.isVertical) + x, 3);
                int left = view.getLeft();
                int right = view.getRight();
                int top = view.getTop();
                float fRoundToDecimals3 = roundToDecimals(area.getHeight(this.isVertical) + y, 3);
                int bottom = view.getBottom();
                // Areas that do not reach the page edge get a divider on their right and bottom.
                if (fRoundToDecimals2 < 1.0f) {
                    canvas.drawLine(right, top, right, bottom, this.paint);
                }
                if (fRoundToDecimals3 < 1.0f) {
                    // The bottom line runs from the view's left edge to its right edge. It stops
                    // one item space short of the right edge when the area reaches the page's
                    // right edge, and starts one item space in when the area starts at the left
                    // edge (x of 0). For example, an area at x 0 with width 0.5 and height 0.5
                    // gets a right line and a bottom line from left plus the space to right.
                    float f = right - (fRoundToDecimals2 < 1.0f ? 0 : dimensionPixelSize);
                    if (x > 0.0f) {
                        startInset = 0.0f;
                    } else {
                        startInset = dimensionPixelSize;
                    }
                    canvas.drawLine(left + startInset, bottom, f, bottom, this.paint);
                }
            }
        }
    }

    protected void setSubViewsOrientation(boolean z) {
        this.isVertical = z;
    }
}
