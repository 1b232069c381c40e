/*
 * Lays out one row of the favorites reorder list. The row has an image at the start, then a title
 * with an icon beside it and a personalize button below them, and reorder and remove controls at
 * the end. Measuring adds up the margin widths of the fixed-size children so that the personalize
 * button and the title text get only the width that is left. Layout works inward from the start
 * edge and then, as a separate pass, from the end edge, and mirrors both passes for right-to-left.
 */
package ads.reporting

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.prefs.themeColor
import flipboard.core.R
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import kotlin.math.max

class FavoritesReorderItemView(context: Context) : MarginAwareViewGroup(context) {
    val itemImageView: ImageView by bindView(R.id.favorites_reorder_item_image)
    val titleTextView: TextView by bindView(R.id.favorites_reorder_item_title_text)
    val titleIconView: View by bindView(R.id.favorites_reorder_item_title_icon)
    val personalizeButton: View by bindView(R.id.favorites_reorder_item_personalize)
    val removeButton: ImageView by bindView(R.id.favorites_remove_icon)
    val reorderHandleView: View by bindView(R.id.favorites_reorder_icon)

    init {
        inflate(context, R.layout.favorites_reorder_item_view, this)
        setBackgroundColor(context.themeColor(R.attr.backgroundReducedContrast))
    }

    /**
     * Fixed-size children are measured first so that their margin widths can be taken out of the
     * space given to the views that stretch.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var currentWidth = 0
        measureChildWithoutUsed(itemImageView, widthMeasureSpec, heightMeasureSpec)
        currentWidth += layoutHelper.getMarginWidth(itemImageView)

        measureChildWithoutUsed(removeButton, widthMeasureSpec, heightMeasureSpec)
        currentWidth += layoutHelper.getMarginWidth(removeButton)

        measureChildWithoutUsed(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        currentWidth += layoutHelper.getMarginWidth(reorderHandleView)

        // The personalize button is measured before the title icon's width is added, so it may
        // also use the width beside the icon.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, currentWidth, heightMeasureSpec, 0)

        measureChildWithoutUsed(titleIconView, widthMeasureSpec, heightMeasureSpec)
        currentWidth += layoutHelper.getMarginWidth(titleIconView)

        // The title text gets the width left after the image, the remove button, the reorder
        // handle and the title icon.
        measureChildWithMargins(titleTextView, widthMeasureSpec, currentWidth, heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableWidth = right - left
        val availableHeight = bottom - top
        val layoutRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // lay out at the start: [item image]
        var currentWidth = if (layoutRtl) availableWidth else 0
        currentWidth += layoutHelper.layoutAtStart(itemImageView, currentWidth, 0, availableHeight, Gravity.CENTER_VERTICAL, layoutRtl)

        // the title and the personalize button below it are centered vertically as one block
        val titleTextHeightWithMargins = layoutHelper.getMarginHeight(titleTextView)
        val titleIconHeightWithMargins = layoutHelper.getMarginHeight(titleIconView)
        val titleHeightMax = max(titleTextHeightWithMargins, titleIconHeightWithMargins)
        val personalizeButtonHeight = layoutHelper.getMarginHeight(personalizeButton)

        // Gives the bottom of the vertically centered title-and-button block. For example, with a
        // height of 100, a title of 40 and a button of 20, the spare 40 is split 20 per side,
        // which gives 80.
        val personalizeY = availableHeight - (availableHeight - titleHeightMax - personalizeButtonHeight) / 2

        layoutHelper.layoutAtStart(personalizeButton, currentWidth, 0, personalizeY, Gravity.BOTTOM, layoutRtl)

        val maxTextHeight = personalizeY - personalizeButtonHeight
        // The bottoms of the title text and the icon are each raised by half their difference from
        // the taller of the two, so both sit centered on one line above the button.
        currentWidth += layoutHelper.layoutAtStart(titleTextView, currentWidth, 0, maxTextHeight - (titleHeightMax - titleTextHeightWithMargins) / 2, Gravity.BOTTOM, layoutRtl)
        layoutHelper.layoutAtStart(titleIconView, currentWidth, 0, maxTextHeight - (titleHeightMax - titleIconHeightWithMargins) / 2, Gravity.BOTTOM, layoutRtl)

        // Starts again from the end edge, which in right-to-left layout is x = 0.
        currentWidth = if (layoutRtl) 0 else availableWidth
        currentWidth += layoutHelper.layoutAtEnd(reorderHandleView, currentWidth, 0, availableHeight, Gravity.CENTER_VERTICAL, layoutRtl)
        layoutHelper.layoutAtEnd(removeButton, currentWidth, 0, availableHeight, Gravity.CENTER_VERTICAL, layoutRtl)
    }
}
