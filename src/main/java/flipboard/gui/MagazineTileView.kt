package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.melsarix.MelsaRixItem
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import text.StringFormatter
import kotlin.math.max

/**
 * Square tile with background art, a title and subtitle at the top left, options at the top right,
 * and type and private icons at the bottom right.
 */
internal class MagazineTileView(
    context: Context
) : MarginAwareViewGroup(context) {
    private val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)
    val titleTextView: TextView by bindView(R.id.magazine_tile_title)
    private val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)
    private val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)
    private val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)
    private val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)
    private val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.magazine_tile, this)
    }

    private fun bindBoardInfo(boardInfo: TocSection, hasActionMenu: Boolean, gradientId: Int) {
        // Clear the previous image before loading, since the same tile can be bound again with a
        // different item.
        backgroundImageView.clear()
        // Null when the user has no section with this remote id or that section has no first item.
        val availableImage = FlipboardManager.instance.user.getSectionByRemoteId(boardInfo.remoteid)?.firstItem?.availableImage
        ImageLoader.create(getContext()).placeholder(gradientId).load(availableImage)
            .into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = boardInfo.title
        // Boards always show the private icon. The type icon appears only when the board has a
        // root topic.
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (boardInfo.rootTopic != null) View.VISIBLE else View.GONE
        typeIconView.setImageResource(R.drawable.ic_personalize)
        optionsIconView.visibility = if (!hasActionMenu) View.GONE else View.VISIBLE
    }

    private fun bindMagazine(magazine: Magazine, isUserMagazineList: Boolean, hasActionMenu: Boolean, placeholder: Int) {
        backgroundImageView.clear()
        ImageLoader.create(getContext()).placeholder(placeholder).load(magazine.image).into(backgroundImageView)

        // Defaults
        privateIconView.visibility = View.GONE
        // Reset before the user-magazine branch, so a rebound tile does not keep the previous
        // item's icons or subtitle.
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (isUserMagazineList) { // Customize tile UI for user mags
            // Style tile using magazine metadata
            val isPrivate = !magazine.isMagazineVisible()
            privateIconView.visibility = if (isPrivate) View.VISIBLE else View.GONE
            // A null author counts as another user's magazine. The byline is cleared when there is
            // no display name.
            if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null) StringFormatter.format(resources.getString(R.string.toc_magazine_byline), magazine.author.authorDisplayName) else null
            }
        }
        optionsIconView.visibility = if (hasActionMenu) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentLeft = paddingLeft
        val parentTop = paddingTop
        // Bounds are relative to this view. For example, l=100, r=400 and paddingRight=8 give
        // parentRight=292.
        val parentRight = r - l - paddingRight
        val parentBottom = b - t - paddingBottom

        // Layout background art
        MarginAwareViewGroup.layoutCentered(backgroundImageView, parentLeft, parentTop, parentRight, parentBottom)
        // Reserve space for option icon
        val optionsIconRightSpacing = parentRight - MarginAwareViewGroup.layoutAtRight(optionsIconView, parentRight, parentTop, parentBottom, Gravity.TOP)
        // Layout title, leaving room for the options icon
        val titleHeight = MarginAwareViewGroup.layoutAtTop(titleTextView, parentTop, parentLeft, optionsIconRightSpacing, Gravity.START)
        // Layout subtitle beneath title, using up full width available
        MarginAwareViewGroup.layoutAtTop(subtitleTextView, parentTop + titleHeight, parentLeft, parentRight, Gravity.START)
        // Layout icons aligned to the bottom of the frame, starting from the right
        var iconsRightSpacing = parentRight - MarginAwareViewGroup.layoutAtRight(iconsSpacerView, parentRight, parentTop, parentBottom, Gravity.BOTTOM) // Layout spacer
        // Icons chain from right to left: spacer, then type, then private. Each call's result
        // shrinks the right bound for the next.
        iconsRightSpacing -= MarginAwareViewGroup.layoutAtRight(typeIconView, iconsRightSpacing, parentTop, parentBottom, Gravity.BOTTOM) // Layout type following spacer
        MarginAwareViewGroup.layoutAtRight(privateIconView, iconsRightSpacing, parentTop, parentBottom, Gravity.BOTTOM) // Layout private icon following type icon
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Square tile: both dimensions use the measured width exactly
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is built from the width, so the tile is square whatever height the
        // parent offers.
        val width = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
        val height = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
        // Measure children
        measureChildWithoutUsed(backgroundImageView, width, height)
        measureChildWithoutUsed(optionsIconView, width, height)
        // The title's width excludes the options icon's margin width, matching the bound used in
        // onLayout.
        measureChildWithMargins(titleTextView, width, MarginAwareViewGroup.getMarginWidth(optionsIconView), height, 0) // Reserve space for options icon
        measureChildWithoutUsed(iconsSpacerView, width, height)
        measureChildWithoutUsed(typeIconView, width, height)
        measureChildWithoutUsed(privateIconView, width, height)
        // Measure subtitle last: its available height depends on the title and icons
        val usedHeight = MarginAwareViewGroup.getMarginHeight(titleTextView) + max(MarginAwareViewGroup.getMarginHeight(typeIconView), MarginAwareViewGroup.getMarginHeight(privateIconView))
        measureChildWithMargins(subtitleTextView, width, 0, height, usedHeight) // Measure TextView that fills available width
        // Finish measurement
        super.onMeasure(width, height)
    }

    /**
     * Bind grid item data to this tile. Header and placeholder items leave the tile unchanged.
     * @param melsaRixItem content representing this grid tile item
     * @param isUserMagazineList if true, tile will be configured for use with user magazines, and otherwise non-user content will be represented
     * @param hasActionMenu if true, options overflow menu will be available on tile
     * @param gradientId a resource indicating a placeholder [android.graphics.drawable.Drawable] to represent the loading state
     */
    internal fun bindGridItem(melsaRixItem: MelsaRixItem, isUserMagazineList: Boolean, hasActionMenu: Boolean, gradientId: Int) {
        // Profile items carry a Magazine. Magazine items carry a TocSection.
        when (melsaRixItem) {
            is MelsaRixItem.GridHeaderItem -> {}
            is MelsaRixItem.GridProfileItem -> bindMagazine(melsaRixItem.magazine, isUserMagazineList, hasActionMenu, gradientId)
            is MelsaRixItem.GridMagazineItem -> bindBoardInfo(melsaRixItem.tocSection, hasActionMenu, gradientId)
            is MelsaRixItem.GridPlaceholderItem -> {}
        }
    }

    /**
     * Bind toc info for tile to use.
     * @param tocSection board to populate tile from
     * @param gradientId a resource indicating a placeholder [android.graphics.drawable.Drawable] to represent the loading state
     */
    internal fun bindTocSection(tocSection: TocSection, gradientId: Int) {
        // A plain section tile hides all three icons, including options, and has no subtitle.
        backgroundImageView.clear()

        ImageLoader.create(getContext()).placeholder(gradientId).load(tocSection.image).into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
