/*
 * Content guide header that inflates its own layout, puts an options button and a follow button at
 * the end edge, and stacks a section avatar, title, author row and description from the top.
 * Callers fill it through the bind and set methods and may replace onOptionsClick. onMeasure sums
 * the stacked children's heights, with their width reduced by the end-edge buttons. onLayout
 * places the children in the same order and mirrors the end edge for right-to-left layouts.
 * Whether the options button is visible decides the follow button's margins and vertical
 * alignment.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.MarginAwareViewGroup
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) : MarginAwareViewGroup(context, attrs) {
    /**
     * Serves as both the top and bottom padding, and as the follow button's margin when the
     * options button is gone.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_8)

    init {
        // Inflation must run here, before the findViewById properties below, because Kotlin runs
        // initializers and init blocks in declaration order; if it ran later, those lookups would
        // run before the children exist.
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        setPadding(0, spacing, 0, spacing)
    }

    private val optionsView: View = findViewById(R.id.section_content_guide_header_options)
    private val followButton: FollowButton = findViewById(R.id.section_content_guide_header_follow)
    private val sectionAvatar: ImageView = findViewById(R.id.section_content_guide_header_section_avatar)
    private val titleView: TextView = findViewById(R.id.section_content_guide_header_title)
    private val authorRow: View = findViewById(R.id.section_content_guide_header_author_row)
    private val authorAvatar: ImageView = findViewById(R.id.section_content_guide_header_author_avatar)
    private val authorName: TextView = findViewById(R.id.section_content_guide_header_author_name)
    private val descriptionView: TextView = findViewById(R.id.section_content_guide_header_description)
    /**
     * HIDDEN hides both avatar slots, SMALL_INLINE shows the avatar and name in the author row,
     * and LARGE_TOP shows only the section avatar above the title.
     */
    enum class AvatarDisplayType {
        HIDDEN, SMALL_INLINE, LARGE_TOP
    }

    private var avatarDisplayType = AvatarDisplayType.SMALL_INLINE

    /**
     * Defaults to a no-op; the listener below reads this property on each click, so assigning it
     * later still takes effect.
     */
    var onOptionsClick: (View) -> Unit = this::consumeClick

    init {
        optionsView.setOnClickListener {
            onOptionsClick(it)
        }
    }

    private fun consumeClick(@Suppress("UNUSED_PARAMETER") view: View) {}

    /**
     * Records the display type and toggles which avatar slot is visible. It then loads the image
     * as a circle with a default placeholder into that slot; HIDDEN loads nothing, and the name is
     * set only for SMALL_INLINE.
     */
    fun bindAvatar(avatarDisplayType: AvatarDisplayType, avatarImage: Image? = null, name: CharSequence? = null) {
        this.avatarDisplayType = avatarDisplayType
        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            sectionAvatar.visibility = View.GONE
            authorRow.visibility = View.GONE
        } else {
            val targetAuthorAvatar: ImageView
            if (avatarDisplayType == AvatarDisplayType.SMALL_INLINE) {
                sectionAvatar.visibility = View.GONE
                authorRow.visibility = View.VISIBLE
                ViewUtils.setText(authorName, name)
                targetAuthorAvatar = authorAvatar
            } else {
                sectionAvatar.visibility = View.VISIBLE
                authorRow.visibility = View.GONE
                targetAuthorAvatar = sectionAvatar
            }

            ImageLoader.create(context).circle().placeholder(R.drawable.avatar_default)
                    .load(avatarImage)
                    .into(targetAuthorAvatar)
        }
    }

    fun bindAvatarUrl(avatarDisplayType: AvatarDisplayType, avatarImageUrl: String?, name: CharSequence?) {
        // A null URL is passed on as a null image.
        bindAvatar(avatarDisplayType, avatarImageUrl?.let { Image(url = it) }, name)
    }

    /**
     * The follow button is shown only when the current user can follow the section and is not in
     * an offline session; otherwise it is gone and left unconfigured.
     */
    fun bindFollowButton(section: Section, onShowPersonalizeSheet: () -> Unit) {
        val localFollowButton = followButton
        val user = FlipboardManager.getInstance().user
        val shouldShowFollowButton = section.canBeFollowedBy(user) && !user.isOfflineSession

        localFollowButton.visibility = if (shouldShowFollowButton) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (shouldShowFollowButton) {
            // Prefers the user's own section with the same remote id, falling back to the passed
            // section.
            val followSection = user.getSectionByRemoteId(section.remoteId) ?: section
            localFollowButton.setSection(followSection)
            localFollowButton.setFeedId(followSection.remoteId)
            localFollowButton.from = "fast_section_switcher"
            localFollowButton.onShowPersonalizeSheet = onShowPersonalizeSheet
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val topPadding = paddingTop
        val bottomPadding = paddingBottom
        val height = bottom - top
        val usableHeight = height - topPadding - bottomPadding
        val horizontalPadding = paddingLeft
        val width = right - left
        val usableWidth = width - horizontalPadding - paddingRight

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The end edge is the left padding in right-to-left layouts and the right content edge
        // otherwise.
        val layoutEdge = if (isRtl) horizontalPadding else horizontalPadding + usableWidth
        val availableWidth = usableWidth

        // Options and follow button sit at the end edge; the remaining views are stacked from the top
        val optionsViewRightMargin = MarginAwareViewGroup.layoutAtEnd(optionsView, layoutEdge, topPadding, topPadding + usableHeight, Gravity.TOP, isRtl)
        // With options visible, the follow button is offset by the value layoutAtEnd returned for
        // the options button and centered on its vertical span; otherwise it is placed at the top.
        if (optionsView.visibility == View.VISIBLE) {
            MarginAwareViewGroup.layoutAtEnd(followButton, layoutEdge + optionsViewRightMargin, optionsView.top, optionsView.bottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            MarginAwareViewGroup.layoutAtEnd(followButton, layoutEdge + optionsViewRightMargin, topPadding, topPadding + usableHeight, Gravity.TOP, isRtl)
        }

        // Each layoutAtTop result is added to that child's top to give the next child's top; for
        // example, a top padding of 8 and an avatar returning 40 put the title at 48.
        val sectionAvatarBottom = topPadding + MarginAwareViewGroup.layoutAtTop(sectionAvatar, topPadding, horizontalPadding, horizontalPadding + availableWidth, Gravity.START)
        val titleBottom = sectionAvatarBottom + MarginAwareViewGroup.layoutAtTop(titleView, sectionAvatarBottom, horizontalPadding, horizontalPadding + availableWidth, Gravity.START)
        val authorRowBottom = titleBottom + MarginAwareViewGroup.layoutAtTop(authorRow, titleBottom, horizontalPadding, horizontalPadding + availableWidth, Gravity.START)
        MarginAwareViewGroup.layoutAtTop(descriptionView, authorRowBottom, horizontalPadding, horizontalPadding + availableWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val verticalPadding = paddingTop + paddingBottom
        measureChildWithoutUsed(optionsView, widthMeasureSpec, heightMeasureSpec)
        (followButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // Set before the follow button is measured and before its margin width is read below.
            val margin = if (optionsView.visibility == View.VISIBLE) 0 else spacing
            setMargins(margin, margin, margin, margin)
        }
        measureChildWithoutUsed(followButton, widthMeasureSpec, heightMeasureSpec)

        // The end-edge buttons' width including margins is passed as used width, so the avatar,
        // title and author row are measured narrower; the description is measured without it.
        val horizontalExtra = MarginAwareViewGroup.getMarginWidth(optionsView) + MarginAwareViewGroup.getMarginWidth(followButton)
        var height = verticalPadding

        measureChildWithMargins(sectionAvatar, widthMeasureSpec, horizontalExtra, heightMeasureSpec, 0)
        height += MarginAwareViewGroup.getMarginHeight(sectionAvatar)

        measureChildWithMargins(titleView, widthMeasureSpec, horizontalExtra, heightMeasureSpec, 0)
        height += MarginAwareViewGroup.getMarginHeight(titleView)

        measureChildWithMargins(authorRow, widthMeasureSpec, horizontalExtra, heightMeasureSpec, 0)
        height += MarginAwareViewGroup.getMarginHeight(authorRow)

        measureChildWithoutUsed(descriptionView, widthMeasureSpec, heightMeasureSpec)
        height += MarginAwareViewGroup.getMarginHeight(descriptionView)

        // Width is the full spec size. Height is padding plus the four stacked children only, so
        // the end-edge buttons add nothing; for example, padding 8+8 and heights 40, 24, 20 and 60
        // give 152.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun setDescription(description: CharSequence?) {
        ViewUtils.setText(descriptionView, description)
    }

    fun setOptionsButtonVisibility(isVisible: Boolean) {
        optionsView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }
}
