/*
 * A custom toolbar view group that lays out its children by hand and shows the title, logo and
 * action buttons that suit the section it is bound to. init inflates the layout once and keeps
 * references to the children. onMeasure gives the back button and the buttons container their size
 * first, and the title area gets only the width that is left. bindSection sets which views are
 * visible, and onLayout then uses the brand button's visibility to choose between centering that
 * button and placing the section title. On packages, the invite button starts a background
 * coroutine that builds a share intent and launches it.
 */
package app.ui.packages

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.feed.BranchDeepLinkProperties
import app.prefs.ViewUtils
import ads2.BrandText
import extensions.RemoteIdUtils
import ads2.getFlipboardActivity
import extensions.linkify
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginAwareViewGroup
import flipboard.model.Image
import flipboard.service.Account
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.LoadingTracker
import flipboard.service.Section
import flipboard.service.UserData
import flipboard.util.ImageLoader
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import text.VersionUtils
import text.tintFilter
import kotlin.math.max
import kotlin.math.min

class FeedActionBar(context: Context) : MarginAwareViewGroup(context) {

    val backButton: View
    val flipboardButton: View
    val sectionTitleView: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val buttonsContainer: View
    val personalizeButton: View
    val inviteButton: View
    val shareButton: View
    val flipButton: ImageView
    val flipComposeButton: View
    val followButton: FollowButton
    val overflowButton: View


    init {
        // The layout is inflated into this group, so every findViewById call below is resolved
        // among this bar's own children; each val must be assigned in this block.
        LayoutInflater.from(context).inflate(R.layout.package_action_bar_ngl, this)
        // The width follows the parent and the height is fixed by a dimension resource, whatever
        // the inflated layout declares.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.package_action_bar_height)
        )
        setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundDefault))
        backButton = findViewById(R.id.package_action_bar_back_button)
        flipboardButton = findViewById(R.id.package_action_bar_flipboard_button)
        // The brand button's inner label gets the brand text and the theme's primary text color,
        // the same color used for the section title.
        flipboardButton.findViewById<TextView>(R.id.toolbar_up_text).apply {
            text = BrandText.getBrandText(context)
            setTextColor(ViewUtils.getThemeColor(context, R.attr.textPrimary))
        }
        sectionTitleView = findViewById(R.id.package_action_bar_title)
        // The drop arrow is tinted with the primary text color so it matches headerTitle.
        sectionTitleView.findViewById<ImageView>(R.id.header_drop_arrow).colorFilter =
            tintFilter(ViewUtils.getThemeColor(context, R.attr.textPrimary))
        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)
        buttonsContainer = findViewById(R.id.package_action_bar_buttons_container)
        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        inviteButton = findViewById(R.id.package_action_bar_invite_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // actualWidth and actualHeight are the end and bottom edges of the content box in local
        // coordinates, not sizes; in RTL the start edge is actualWidth.
        val actualWidth = r - l - paddingRight
        val actualHeight = b - t - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val left = if (isRtl) actualWidth else paddingLeft
        layoutHelper.layoutAtStart(
            backButton,
            left,
            paddingTop,
            actualHeight,
            Gravity.CENTER_VERTICAL,
            isRtl
        )
        val right = if (isRtl) paddingLeft else actualWidth
        // buttonRight is the end-side edge adjusted by the value layoutAtEnd returns; it becomes
        // the farthest end edge the section title may reach.
        val buttonRight =
            right + layoutHelper.layoutAtEnd(
                buttonsContainer,
                right,
                paddingTop,
                actualHeight,
                Gravity.CENTER_VERTICAL,
                isRtl
            )

        // bindSection decides this branch: in the hidden-actions mode, only the brand button is
        // visible and it is centered across the whole bar.
        if (flipboardButton.visibility == View.VISIBLE) {
            layoutHelper.layoutCentered(
                flipboardButton,
                paddingLeft,
                paddingTop,
                actualWidth,
                actualHeight
            )
        } else {
            // This is half the room left beside the title. Example for LTR with a width of 1080,
            // no padding and a title margin width of 400: (1080 - 400) / 2 = 340, so the title's
            // end edge is capped at 1080 - 340 = 740 and the title spans 340..740, which is
            // centered.
            val sectionTitleAvailableWidth =
                (actualWidth - paddingLeft - layoutHelper.getMarginWidth(sectionTitleView)) / 2
            // If the buttons container reaches past the centered position, buttonRight wins: min
            // in LTR and max in RTL pull the title toward start so it does not overlap the
            // buttons.
            val sectionTitleRight = if (isRtl) {
                max(buttonRight, paddingLeft + sectionTitleAvailableWidth)
            } else {
                min(buttonRight, actualWidth - sectionTitleAvailableWidth)
            }
            layoutHelper.layoutAtEnd(
                sectionTitleView,
                sectionTitleRight,
                paddingTop,
                actualHeight,
                Gravity.CENTER_VERTICAL,
                isRtl
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The back button and buttons container are measured first, and their margin widths are
        // then passed as used width so the brand button and title cannot claim that space.
        measureChildWithoutUsed(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(buttonsContainer, widthMeasureSpec, heightMeasureSpec)
        val usedWidth =
            layoutHelper.getMarginWidth(backButton) + layoutHelper.getMarginWidth(buttonsContainer)
        measureChildWithMargins(flipboardButton, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(
            sectionTitleView,
            widthMeasureSpec,
            usedWidth,
            heightMeasureSpec,
            0
        )
        // The sizes in the specs are taken as they stand, whatever their mode, so the bar always
        // reports exactly the size its parent passed.
        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    /**
     * The value is handed to followButton.from.
     */
    fun setNavFrom(from: String) {
        followButton.from = from
    }

    fun bindSection(
        section: Section,
        parentSection: Section?,
        subsections: List<ValidSectionLink>?,
        hideActionsAndShowFlipboardButton: Boolean
    ) {
        // When a parent section is given, the logo, ownership and follow state come from the
        // parent, not from the section itself.
        val headerSection = parentSection ?: section
        // This mode returns early, so the title, logo and button states from an earlier bind are
        // left as they were, hidden.
        if (hideActionsAndShowFlipboardButton) {
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE

            flipboardButton.visibility = View.VISIBLE
            return
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE

            flipboardButton.visibility = View.GONE
        }

        // update section image and title if available
        val image: Image? =
            if (ViewUtils.isDarkTheme(context)) {
                // On a dark theme the light masthead logo is chosen, and the dark one otherwise; a
                // missing or invalid image falls back to the text title.
                headerSection.feedSection.mastheadLogoLight
            } else {
                headerSection.feedSection.mastheadLogoDark
            }
        if (image != null && image.hasValidUrl()) {
            headerTitle.visibility = View.GONE

            headerTitleImage.apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageLoader.create(context).load(image).fit().into(this)
                visibility = View.VISIBLE
            }
        } else {
            headerTitle.apply {
                // For a subsection the title joins the parent title and the matching subtitle.
                // With parent "Travel" and a subsection link whose remoteId matches and whose
                // subtitle is "Asia", the text is "Travel:\nAsia". When there is no match, or the
                // subtitle equals the title, the parent title is shown alone.
                text = if (parentSection != null && subsections != null) {
                    var title: String? = parentSection.title
                    val subtitle =
                        subsections.firstOrNull { s -> s.remoteId == section.remoteId }?.subtitle
                    if (subtitle != null && subtitle != title) {
                        title += ":\n$subtitle"
                    }
                    // Package titles go through linkify; plain sections show the raw title.
                    if (parentSection.isPackage) title?.linkify() else title
                } else if (section.isPackage) {
                    section.title?.linkify()
                } else {
                    section.title
                }
                setTextColor(ViewUtils.getThemeColor(context, R.attr.textPrimary))
                visibility = View.VISIBLE
            }
            headerTitleImage.visibility = View.GONE
        }

        // update share and compose visibility
        if (headerSection.isOwned) {
            shareButton.visibility = View.VISIBLE
            flipButton.visibility = View.VISIBLE
            flipComposeButton.visibility = View.GONE
        } else {
            shareButton.visibility = View.GONE
            flipButton.visibility = View.GONE
            val user = FlipboardManager.instance.getUser()
            // Only an explicit false from canCompose hides compose; every other result shows it.
            flipComposeButton.visibility = when (headerSection.canCompose(user)) {
                false -> View.GONE
                else -> View.VISIBLE
            }
        }

        // update follow and personalize button visibility and logic
        updateFollowAndPersonalizeButtons(headerSection)
    }

    /**
     * This is public and can be called alone to refresh the follow, personalize and invite buttons
     * for a section. For owned sections all three are hidden.
     */
    fun updateFollowAndPersonalizeButtons(section: Section) {
        if (section.isOwned) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
            inviteButton.visibility = View.GONE
        } else {
            val user = FlipboardManager.instance.getUser()
            val isNew = FlipboardManager.instance.getUser().needsFlipboardAccount()
            // A branch invite needs all of these: a user with an account, a package with
            // hasBranchLink true, the version check against the configured minimum, a non-Boxer
            // build, a "flipboard" account and a non-null title.
            val isBranchCandidate = !isNew && section.isPackage && section.hasBranchLink == true
            val fsSection = user.findAccountByService("flipboard")
            val sectionTitle = section.title
            val isBranchVersion = VersionUtils.isVersionAtLeast(
                "4.3.40",
                ConfigLoader.getConfig().enableBranchSdkMinAppVersion
            )
            val canBranchInvite =
                !FlipboardManager.instance.isBoxer() &&
                isBranchVersion &&
                isBranchCandidate &&
                section.isPackage &&
                fsSection != null &&
                sectionTitle != null

            // determine if we can and should follow this section
            val canFollow =
                !canBranchInvite && section.isFollowable(user) && !FlipboardManager.instance.getUser().isOfflineSession
            followButton.visibility = if (canFollow) View.VISIBLE else View.GONE


            // determine if we can branch invite this section and show that button
            inviteButton.visibility = if (canBranchInvite) View.VISIBLE else View.GONE

            // display follow button or personalize button
            if (canFollow) {
                // The follow button is bound to the user's stored copy of the section when one
                // exists, falling back to the given section.
                val sectionInUser = user.getSectionByRemoteId(section.remoteId)
                followButton.apply {
                    setSection(sectionInUser ?: section)
                    setFeedId((sectionInUser ?: section).remoteId)
                }
                personalizeButton.visibility = View.GONE
            } else {
                personalizeButton.visibility =
                    if (section.isPackage || (section.isRestricted && !section.isPublic)) View.VISIBLE else View.GONE
            }

            // invite button on packages
            if (canBranchInvite) {
                // The listener is set only when the invite is possible. The non-null assertions
                // hold because canBranchInvite already checked both values when the listener was
                // made.
                inviteButton.setOnClickListener { view: View ->
                    onInviteClicked(
                        this,
                        section,
                        sectionTitle!!,
                        fsSection!!,
                        user,
                        view
                    )
                }
            }
        }
    }

    /**
     * shows the loading indicator, builds the branch share intent and starts it
     */
    private fun onInviteClicked(
        feedActionBar: FeedActionBar,
        section: Section,
        sectionTitle: String,
        fsSection: Account,
        user: UserData,
        view: View?
    ) {
        // The indicator shown here is hidden on each exit below: by the exception handler, when no
        // intent flow is returned, and after each intent is started.
        LoadingTracker.showLoadingIndicator(feedActionBar.getFlipboardActivity())

        // The handler runs on the IO thread, so hiding the indicator is posted to the view's
        // thread.
        val hideOnError = CoroutineExceptionHandler { _, _ ->
            feedActionBar.post {
                LoadingTracker.hideLoadingIndicator(feedActionBar.getFlipboardActivity(), "loading")
            }
        }
        // GlobalScope ties the work to no lifecycle, so it keeps running even if this view is
        // detached before it finishes.
        GlobalScope.launch(Dispatchers.IO + hideOnError) {
            val flipboardManager = FlipboardManager.instance
            val origRemoteId = RemoteIdUtils.getAuthStrippedRemoteId(section.remoteId)
            val pstRemoteId = sectionTitle
            // brand is the profile section's remote id, else the user service's service, else the
            // account's service. If all of these are null, the assertion throws and hideOnError
            // removes the indicator.
            val brand: String =
                (fsSection.getUserService()?.getProfileSection()?.remoteid
                    ?: fsSection.getUserService()?.getService() ?: fsSection.service)!!
            val sectionPermalink = flipboardManager.createBranchIntent(
                feedActionBar.context, BranchDeepLinkProperties(
                    origRemoteId,
                    pstRemoteId,
                    brand,
                    user.uid,
                    fsSection.getUserService().getName(),
                    fsSection.getProfileImageUrl(),
                    section.feedSection.sourceURL
                )
            )
            // A null result means there is nothing to collect, so only the indicator is hidden.
            if (sectionPermalink == null) {
                feedActionBar.post {
                    LoadingTracker.hideLoadingIndicator(feedActionBar.getFlipboardActivity(), "loading")
                }
            }
            // Each emitted intent is started on the main thread before the indicator is hidden;
            // collectLatest cancels unfinished handling of an earlier intent when a newer one
            // arrives.
            sectionPermalink?.collectLatest {
                withContext(Dispatchers.Main) {
                    feedActionBar.context.startActivity(it)
                    LoadingTracker.hideLoadingIndicator(
                        feedActionBar.getFlipboardActivity(),
                        "loading"
                    )
                }
            }
        }
    }
}
