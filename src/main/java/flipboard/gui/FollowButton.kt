/*
 * A follow toggle for one Section, built from a ViewFlipper whose child 0 is the follow text
 * button and child 1 is the following icon. Each inner button calls setFollowing with the matching
 * target state and then forwards the click to the listener given to setOnClickListener.
 * setFollowing walks an ordered chain of cases (caller override, offline or pending-account
 * sign-in, login prompt, unfollow restriction, subscribe, unfollow confirmation), and the first
 * case that matches wins. The shown state comes from setSection, from re-checking on attach, and
 * from SectionRequest events on UserData's event bus that match the same section. setSection must
 * be called first, since clicks do nothing while section is null.
 */
package flipboard.gui

import ads.reporting.FollowedTopicNavigator
import ads2.AppRestarter
import ads2.BriefingLauncher
import ads2.SignInManager
import ads2.getFlipboardActivity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import app.prefs.ViewUtils
import flipboard.activities.AccountLoginActivity
import flipboard.activities.TopicItemType1
import flipboard.activities.TopicItemType2
import flipboard.core.R
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.FavoriteCounter
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.UserData
import flipboard.toolbox.usage.UsageEvent
import login.LoginResult
import text.ColorUtils2
import text.StringFormatter
import text.observeOnMain
import dialogs.DialogBuilder
import dialogs.DialogListener
import rx.bindTo

class FollowButton : FrameLayout {

    private val followButton: TextView by bindView(R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.follow_button_flipper)

    /**
     * Null until setSection; setFollowing returns immediately while it is null.
     */
    private var section: Section? = null
    /**
     * Stored here instead of on the frame because setOnClickListener is overridden; it runs only
     * after an inner button's click is handled.
     */
    private var clickListener: View.OnClickListener? = null
    /**
     * Affects only the offline-session and pending-account cases of setFollowing, plus the label
     * set in setRequireAccount.
     */
    private var requireAccount: Boolean = false

    // onFollowButtonClicked called from setFollowing on followButton / followingButton clicked. Takes section and boolean isFollowing
    // if defined, this will perform the action and manage the button displayed state but not do any other follow/nav work.
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    var onShowPersonalizeSheet: (() -> Unit)? = null
    /**
     * Passed along to both subscribeSectionAsync and unsubscribeSection.
     */
    var ad: Ad? = null

    /**
     * Used only by the subscribe call in setFollowing.
     */
    private var feedId: String? = null
    /**
     * Sent as navFrom in most flows, though the personalize sheet and the login dialog use the
     * fixed "follow_button" instead.
     */
    var from = "follow_button"

    /**
     * Both constructors inflate the layout into this frame and attach the same listeners; a change
     * to one needs the same change to the other.
     */
    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)

        // The outer listener is called even when setFollowing returns early or only opens a
        // dialog.
        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(this)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(this)
        }

        // These fades play whenever showFollowingState changes the displayed child.
        followingButtonFlipper.apply {
            inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
        }
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)

        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(this)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(this)
        }

        followingButtonFlipper.apply {
            inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
        }
    }

    /**
     * The frame itself gets no click handling; the listener is only called from the two inner
     * buttons.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    private fun tryShowPersonalizeSheet(followedSection: Section) {
        // Show the personalize sheet when the section is personalizable, the user has a Flipboard
        // account and the favorites limit has not been reached.
        if (followedSection.isPersonalizable && !FlipboardManager.instance.user.needsFlipboardAccount() &&
                FavoriteCounter.count() < ConfigLoader.config.maxFavoritesCount) {
            // Runs before the presenter opens. onDismiss then navigates with the
            // switchToPostFollow flag the sheet reports.
            onShowPersonalizeSheet?.invoke()
            BoardCustomizePresenter.show(
                    from = getFlipboardActivity(),
                    section = followedSection,
                    clickedItem = UsageEvent.MethodEventData.personalize,
                    navFrom = "follow_button",
                    positiveRes = R.string.done_button,
                    negativeRes = R.string.not_now_button,
                    onDismiss = { switchToPostFollow: Boolean ->
                        FollowedTopicNavigator.navigateAfterBoardCreated(getFlipboardActivity(), followedSection, "follow_button", switchToPostFollow)
                    })
        }
    }

    /**
     * Example: with following = true, requireAccount = true and an offline session, the briefing
     * link is opened and nothing is subscribed, because that case is checked before the subscribe
     * case.
     */
    private fun setFollowing(following: Boolean) {
        val followedSection = section ?: return

        // Prefer the onFollowButtonClicked override and manage the button displayed state.
        if (onFollowButtonClicked != null) {
            // Only the displayed state is switched here; all follow and navigation work is left to
            // the callback.
            onFollowButtonClicked?.invoke(followedSection, following)
            followingButtonFlipper.apply {
                showFollowingState(following)
            }
        }
        else if (following && requireAccount && FlipboardManager.instance.user.isOfflineSession) {
            BriefingLauncher.openSectionLink(
                    activity = getFlipboardActivity(),
                    sectionLink = followedSection.toValidSectionLink(),
                    allowOpeningInBriefingAsAnonymous = false,
                    navFrom = from,
                    campaign = "briefing_plus_follow"
            )
        } else if (following && SignInManager.hasPendingAccount() && requireAccount) {
            // Ask for sign in
            AccountLoginActivity.startForResult(
                    activity = getFlipboardActivity(),
                    navFrom = from,
                    navAction = TopicItemType1(followedSection.title)) { accountLoginResult: LoginResult ->
                if (accountLoginResult.isSuccessful) {
                    // After a successful login the whole case chain is walked again with the same
                    // target state.
                    setFollowing(following)
                }
            }
        } else if (followedSection.isFollowItem && FlipboardManager.instance.user.needsFlipboardAccount()) {
            val alertDialog = DialogBuilder()
            alertDialog.titleRes = R.string.login_alert_title
            alertDialog.messageRes = R.string.login_alert_follow_item_msg_format
            alertDialog.positiveRes = R.string.ok_button
            alertDialog.negativeRes = R.string.cancel_button

            alertDialog.listener = object : DialogListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    // Ask the user to log in or sign up
                    val accountSwitchItemType: TopicItemType2 = TopicItemType2(followedSection.title)
                    AccountLoginActivity.startForResult(
                            activity = getFlipboardActivity(),
                            navFrom = "follow_button",
                            navAction = accountSwitchItemType) { accountLoginResult: LoginResult ->
                        if (accountLoginResult.isSuccessful) {
                            setFollowing(following)
                        }
                    }
                }
            }
            alertDialog.show(getFlipboardActivity().supportFragmentManager, "login")
        } else if (followedSection.isUnfollowRestricted && FlipboardManager.instance.user.sections.size <= 2) {
            ViewUtils.showErrorToast(context, R.string.unfollow_fail_error_title)
        } else if (following) {
            val user = FlipboardManager.instance.user
            // The flipper is not switched here. The displayed state is left to setSection,
            // onAttachedToWindow and the event subscription there. tryShowPersonalizeSheet is
            // passed as the completion callback.
            user.subscribeSectionAsync(followedSection, true,
                    true, from, followedSection.adMetricValues?.follow, ad,
                    feedId, ::tryShowPersonalizeSheet)

            // Shown right after the async subscribe starts, without waiting for it to finish.
            AppRestarter.showSnackbar(this@FollowButton,
                    StringFormatter.format(context.getString(R.string.section_subscribed_toast_message_format), followedSection.title),
                    -1)
        } else {
            presentUnfollowDialog(this@FollowButton, followedSection, from, ad)
        }
    }

    fun setCentered(shouldCenter: Boolean) {
        // Only the following icon moves; it is either centered or pinned to the vertical center of
        // the end edge.
        val layoutParams = followingButton.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = if (shouldCenter) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.layoutParams = layoutParams
    }

    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(ViewUtils.getColor(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(ViewUtils.getColor(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount

        // The width depends only on needsFlipboardAccount, but the lock icon and view label need
        // requireAccount as well.
        val layoutParams = followButton.layoutParams
        val user = FlipboardManager.instance.user
        layoutParams.width = if (user.needsFlipboardAccount())
            resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size)
        else
            ViewGroup.LayoutParams.WRAP_CONTENT

        if (user.needsFlipboardAccount() && requireAccount) {
            val icon = ViewUtils.getDrawable(context, R.drawable.flipboard_status_bar)
            icon.setColorFilter(ColorUtils2.getColorFilter(context, R.color.white))
            // The icon is scaled to 65% of its intrinsic size, so a 40px-wide icon is drawn 26px
            // wide.
            icon.setBounds(0, 0, (icon.intrinsicWidth * .65).toInt(), (icon.intrinsicHeight * .65).toInt())
            followButton.setCompoundDrawables(icon, null, null, null)
            followButton.setText(R.string.view)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(R.string.social_button_follow)
        }
    }

    fun setSection(section: Section) {
        // When a caller override is set, the flipper is left untouched so the caller's state
        // stays.
        this.section = section
        // Skip when onFollowButtonClicked is set; the displayed following state is then managed by the caller.
        if (onFollowButtonClicked == null) {
            followingButtonFlipper.showFollowingState(section.isFollowing)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Refreshes the state on attach, since the section's following flag may have changed while
        // the view was detached.
        section?.let {
            if (onFollowButtonClicked == null) {
                followingButtonFlipper.showFollowingState(it.isFollowing)
            }
        }

        // isInEditMode is true in the layout editor preview, so the event bus is skipped there.
        if (!isInEditMode) {
            // Only SectionRequest events are kept, and they are handled on the main thread because
            // they change views.
            UserData.eventBus.events().filter { o -> o is SectionRequest }.map { o -> o as SectionRequest }.bindTo(this)
                    .observeOnMain().doOnNext { event: SectionRequest ->
                        val newSection = event.section
                        if (onFollowButtonClicked == null) {
                            // Only need to update if it's for the same section
                            section?.let { oldSection ->
                                if (oldSection.matchesRemoteId(newSection.remoteId)) {
                                    followingButtonFlipper.showFollowingState(newSection.isFollowing)
                                }
                            }
                        }
                    }.subscribe()
        }
    }

    /**
     * Child 1 is the following icon and child 0 is the follow button; displayedChild is assigned
     * only when it differs, which avoids redundant switches.
     */
    fun ViewFlipper.showFollowingState(isFollowing: Boolean) {
        if (isFollowing && displayedChild != 1) {
            displayedChild = 1
        } else if (!isFollowing && displayedChild != 0) {
            displayedChild = 0
        }
    }

    companion object {

        /**
         * The view is used both to find the activity and as the snackbar anchor. Cancel does
         * nothing, while confirming unsubscribes, records the section as non-subscribed, then
         * shows the success snackbar.
         */
        private fun presentUnfollowDialog(followButton: View,
                                          section: Section,
                                          navFrom: String,
                                          ad: Ad?) {

            val flipboardActivity = followButton.getFlipboardActivity()
            val alertDialog = DialogBuilder()
            alertDialog.titleRes = R.string.remove_subscription_alert_title
            alertDialog.message = flipboardActivity.getString(R.string.remove_subscription_alert_message, section.title)
            alertDialog.positiveRes = R.string.unfollow_button
            alertDialog.negativeRes = R.string.cancel_button
            alertDialog.listener = object : DialogListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    val user = FlipboardManager.instance.user
                    user.unsubscribeSection(section, true, navFrom, section.adMetricValues?.unfollow, ad)
                    user.addNonSubscribedSection(section)

                    AppRestarter.showSnackbarWithRes(followButton, flipboardActivity, R.string.unfollow_success_title, -1)
                }
            }

            alertDialog.show(flipboardActivity, "unfollow_confirmation")
        }
    }
}
