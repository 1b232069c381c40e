/*
 * Lays out a profile header (avatar with badge, card, name, username and followers row, bio) and
 * animates the avatar as an enclosing AppBarLayout collapses. bindAccount or bindSection fills the
 * texts and avatar. onMeasure sets collapseDistance and iconScale, and onLayout places the
 * children and sets avatarOffsetX and avatarOffsetY. The offset listener reads those four fields
 * to shrink the avatar and slide it onto the placeholder, so until measure and layout have run it
 * sees their initial values. The listener is only registered while this view is attached directly
 * inside an AppBarLayout.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import text.StringUtils.lerp
import com.google.android.material.appbar.AppBarLayout
import app.prefs.copyText
import app.prefs.setTextOrHide
import flipboard.core.R
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import formatting.UsernameFormatter
import kotlin.math.min
import time.AvatarUrlBuilder

class ProfileHeaderView(context: Context, attrs: AttributeSet) : MarginAwareViewGroup(context, attrs) {
    private val avatarImageViewPlaceholder by bindView<View>(R.id.profile_header_avatar_placeholder)
    private val avatarImageView by bindView<ImageView>(R.id.profile_header_avatar)
    private val avatarBadgeImageView by bindView<AttributionBadgeView>(R.id.profile_header_avatar_badge)
    private val cardView by bindView<View>(R.id.profile_header_card)
    private val nameTextView by bindView<TextView>(R.id.profile_header_name)
    private val usernameAndFollowersCountLayout by bindView<View>(R.id.profile_header_username_and_followers_count)
    private val usernameTextView by bindView<TextView>(R.id.profile_header_username)
    private val followersCountSeparatorView by bindView<View>(R.id.profile_header_followers_count_separator)
    private val followersCountTextView by bindView<TextView>(R.id.profile_header_followers_count)
    private val bioTextView by bindView<TextView>(R.id.profile_header_bio)
    /**
     * Pixel sizes are resolved lazily, on first use; profileButtonsIconSize feeds iconScale.
     */
    private val profileAvatarSize by lazyViewDimenPixelSizeFinder(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize by lazyViewDimenPixelSizeFinder(R.dimen.home_carousel_header_profile_icon_size)
    private val verifiedIconPadding by lazyViewDimenPixelSizeFinder(R.dimen.item_space_very_small)
    /**
     * One instance is kept so the same object can be removed in onDetachedFromWindow that was
     * added in onAttachedToWindow.
     */
    private val offsetListener = TranslationOffsetListener()

    /**
     * Set in onMeasure as minimumHeight minus measuredHeight, so it is zero or negative whenever
     * the measured height is at least the minimum.
     */
    private var collapseDistance = 0f
    /**
     * Distance from the avatar to the placeholder centre, recomputed on every layout pass.
     */
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0
    /**
     * Stays 1 until onMeasure sees a nonzero avatar width.
     */
    private var iconScale = 1f

    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null
    /**
     * By default a username tap copies the shown username; callers may replace this behaviour.
     */
    var onUsernameClickListener: () -> Unit = { copyUsername() }

    init {
        // The layout is inflated before the click listeners are set, because the bound child views
        // come from it.
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)
        avatarImageView.setOnClickListener { onAvatarClick(it) }
        nameTextView.setOnClickListener { onNameClick(it) }
        usernameTextView.setOnClickListener { onUsernameClick(it) }
        followersCountTextView.setOnClickListener { onFollowersClick(it) }
    }

    /**
     * Reads the "flipboard" account. Without one, the name falls back to the your_profile string
     * and the username and bio are passed as null. The badge is hidden in both cases.
     */
    fun bindAccount(context: Context) {
        val account = FlipboardManager.instance.user.findAccountByService("flipboard")
        val avatarUrl: String?
        val accountName: String?
        val screenName: String?
        val bio: String?
        if (account != null) {
            avatarUrl = account.profileImageUrl
            accountName = account.name
            // With ActivityPub enabled, UsernameFormatter shapes the name; otherwise "@" is
            // prefixed, so "jane" becomes "@jane".
            screenName = if (FlipboardManager.instance.user.isActivityPubEnabled) {
                account.screenName?.let { UsernameFormatter.formatUsername(it) }
            } else {
                account.screenName?.let { "@" + it }
            }
            bio = account.userService?.description
        } else {
            avatarUrl = null
            accountName = context.getString(R.string.your_profile)
            screenName = null
            bio = null
        }

        // Built from account?.name, not accountName, so with no account it gets null rather than
        // the fallback string.
        val placeholderDrawable = AttributionTextFormatter.createAvatarDrawable(
            context,
            account?.name,
            profileAvatarSize,
        )
        // The placeholder shows while the URL loads.
        if (avatarUrl != null) {
            ImageLoader.create(context)
                .placeholder(placeholderDrawable)
                .url(avatarUrl)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }
        avatarBadgeImageView.visibility = View.GONE
        nameTextView.setTextOrHide(accountName)
        usernameTextView.setTextOrHide(screenName)
        bioTextView.setTextOrHide(bio)
    }

    /**
     * All profile fields come from profileSectionLink. When it is missing, only the section title
     * and a placeholder avatar remain.
     */
    fun bindSection(section: Section) {
        val name = section.title
        val profileSectionLink = section.metadata.profileSectionLink
        val avatarImage: Image?
        val avatarBadgeUrl: String?
        val screenName: String?
        val verifiedType: String?
        val bio: String?
        if (profileSectionLink != null) {
            avatarImage = profileSectionLink.image
            // A badge URL is built only when the link's service is "activity" and userID is
            // non-null; for any other service the URL is null.
            avatarBadgeUrl = profileSectionLink.userID?.takeIf {
                profileSectionLink.service == "activity"
            }?.let { AvatarUrlBuilder.buildAvatarUrl(it) }
            verifiedType = profileSectionLink.verifiedType
            screenName = if (section.metadata.isProfileFederated) {
                profileSectionLink.username?.let { UsernameFormatter.formatUsername(it) }
            } else {
                profileSectionLink.username?.let { "@" + it }
            }
            bio = profileSectionLink.description
        } else {
            avatarImage = null
            avatarBadgeUrl = null
            screenName = null
            verifiedType = null
            bio = null
        }

        val placeholderDrawable = AttributionTextFormatter.createAvatarDrawable(
            context,
            name,
            profileAvatarSize,
        )
        if (avatarImage != null) {
            ImageLoader.create(context)
                .placeholder(placeholderDrawable)
                .image(avatarImage)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }
        // This checks the section's serviceName, not the link's service. An "activity" section
        // with no badge URL still gets the generic fediverse badge.
        if (section.serviceName == "activity") {
            if (avatarBadgeUrl != null) {
                avatarBadgeImageView.setBadgeUrl(avatarBadgeUrl)
            } else {
                avatarBadgeImageView.setAttribution(AttributionBadgeView.BadgeType.SERVICE_FEDIVERSE)
            }
            avatarBadgeImageView.visibility = View.VISIBLE
        } else {
            avatarBadgeImageView.visibility = View.GONE
        }
        nameTextView.setTextOrHide(name)
        // The icon is added when verifiedType is present and cleared when it is null.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip_account, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        } else {
            // Clearing is needed because the view can be rebound from a verified profile to an
            // unverified one.
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        usernameTextView.setTextOrHide(screenName)
        bioTextView.setTextOrHide(bio)
    }

    // Keeps the card in place and moves/shrinks the avatar toward its placeholder as the app bar collapses.
    private inner class TranslationOffsetListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses.
         * Translating the card by its negation keeps the card fixed on screen.
         */
        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
            cardView.translationY = -verticalOffset.toFloat()

            // Offset and collapseDistance are both negative, so the ratio is positive. It reaches
            // 1 at 40% of the collapse and is clamped there. For example, collapseDistance -200
            // and offset -40 give 0.2 / 0.4 = 0.5.
            val scale = verticalOffset / collapseDistance / 0.4f
            val effectScale = min(scale, 1f)
            val endScale = lerp(effectScale, 1f, iconScale)
            avatarImageView.scaleX = endScale
            avatarImageView.scaleY = endScale
            // At effectScale 1 the full offset is applied, putting the avatar centre on the
            // placeholder. Subtracting verticalOffset cancels the collapse scroll. With
            // avatarOffsetY 100, effectScale 0.5 and offset -40, translationY is 50 + 40 = 90.
            avatarImageView.translationX = avatarOffsetX * effectScale
            avatarImageView.translationY = avatarOffsetY * effectScale - verticalOffset
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is only added when the direct parent is an AppBarLayout; any other parent
        // leaves the avatar static.
        parent?.let { parent ->
            if (parent is AppBarLayout) {
                parent.addOnOffsetChangedListener(offsetListener)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The listener is removed before super, mirroring the attach order.
        parent?.let { parent ->
            if (parent is AppBarLayout) {
                parent.removeOnOffsetChangedListener(offsetListener)
            }
        }
        super.onDetachedFromWindow()
    }

    /**
     * Children are stacked from the top. startY does not advance past the card, so the avatar
     * starts at the same top as the card and overlaps it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val startX = paddingLeft
        var startY = paddingTop
        val width = right - left - paddingRight

        layoutHelper.layoutAtTop(cardView, top = startY, leftBound = startX, rightBound = width, gravity = Gravity.CENTER_HORIZONTAL)
        startY += layoutHelper.layoutAtTop(avatarImageView, top = startY, leftBound = startX, rightBound = width, gravity = Gravity.START)
        // The badge sits at the avatar's right edge, aligned to its bottom.
        layoutHelper.layoutAtRight(avatarBadgeImageView, right = avatarImageView.right, topBound = avatarImageView.top, bottomBound = avatarImageView.bottom, gravity = Gravity.BOTTOM)

        startY += layoutHelper.layoutAtTop(nameTextView, top = startY, leftBound = startX, rightBound = width, gravity = Gravity.START)
        startY += layoutHelper.layoutAtTop(usernameAndFollowersCountLayout, top = startY, leftBound = startX, rightBound = width, gravity = Gravity.START)
        layoutHelper.layoutAtTop(bioTextView, top = startY, leftBound = startX, rightBound = width, gravity = Gravity.START)

        val collapseIsRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val avatarPlaceholderInitialStartX = if (collapseIsRtl) width else startX
        // The placeholder sits at the start edge, vertically centred within minimumHeight, which
        // is the collapsed height the avatar travels to.
        layoutHelper.layoutAtStart(avatarImageViewPlaceholder, start = avatarPlaceholderInitialStartX, topBound = 0, bottomBound = minimumHeight, gravity = Gravity.CENTER_VERTICAL, isLayoutRtl = collapseIsRtl)
        // Edge difference plus half the size difference aligns the two centres. For LTR with both
        // lefts at 16, placeholder width 40 and avatar width 80, the result is 0 + (40 - 80) / 2 =
        // -20. RTL measures from right edges, so the half difference is subtracted instead.
        avatarOffsetX = if (collapseIsRtl) {
            avatarImageViewPlaceholder.right - avatarImageView.right -
                (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            avatarImageViewPlaceholder.left - avatarImageView.left +
                (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        avatarOffsetY = (avatarImageViewPlaceholder.top - avatarImageView.top +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithoutUsed(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(avatarBadgeImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(bioTextView, widthMeasureSpec, heightMeasureSpec)

        // The height counts only the stacked children. The card and placeholder do not add to it.
        val height = layoutHelper.run {
            avatarImageView.marginHeight + nameTextView.marginHeight + usernameAndFollowersCountLayout.marginHeight + bioTextView.marginHeight
        }
        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )

        // This must follow setMeasuredDimension, since it reads measuredHeight.
        collapseDistance = (minimumHeight - measuredHeight).toFloat()
        // The guard keeps the previous iconScale rather than dividing by a zero width before the
        // avatar is measured.
        if (avatarImageView.measuredWidth > 0) {
            iconScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth
        }
    }

    fun setFollowersCount(followersCount: String?) {
        // The user setting to hide followers overrides any count passed in.
        if (FlipboardManager.instance.user.isFollowersHidden) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
            return
        }
        // The separator is shown only for a non-null, non-blank count: null makes the comparison
        // true and blank yields true, so both give GONE.
        followersCountSeparatorView.visibility =
            if (followersCount?.isBlank() != false) View.GONE else View.VISIBLE
        followersCountTextView.setTextOrHide(followersCount)
    }

    /**
     * The avatar and name share onProfileClickListener; when it is null, the tap does nothing.
     */
    private fun onAvatarClick(view: View) = onProfileClickListener?.invoke()

    private fun onNameClick(view: View) = onProfileClickListener?.invoke()

    private fun onUsernameClick(view: View) = onUsernameClickListener.invoke()

    private fun onFollowersClick(view: View) = onFollowersClickListener?.invoke()

    /**
     * Copies exactly the shown text, including the "@" prefix or the formatter's output.
     */
    private fun copyUsername() {
        context.copyText(usernameTextView.text.toString())
    }
}
