/*
 * Builds the header shown above a topic: it inflates a layout and shows the topic title, a live
 * follower count, follow, personalize, invite and overflow buttons, and an optional subsections
 * bar. bind fills the views for a section and may run again. Each call replaces the click
 * listeners and starts a new follower-count stream, and a counter stops the older streams. The
 * init block listens for user-data events and refreshes the buttons when an event's section
 * matches the one recorded by bind. The companion handlers start the customize, invite-link and
 * section-switcher flows.
 */
package app.topicheader

import ads.reporting.FollowedTopicNavigator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.BranchDeepLinkProperties
import app.prefs.ViewUtils
import app.settings.FeatureSettingsFragment
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.SectionRequest
import flipboard.service.Section
import flipboard.service.UserData
import flipboard.service.LoadingTracker.showLoadingIndicator
import flipboard.service.LoadingTracker.hideLoadingIndicator
import flipboard.space.TopicSpaceController
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import observers.EmptyConsumer
import rx.LifecycleBinder
import text.StringUtils
import text.VersionUtils
import ads2.TextLinkifier
import extensions.RemoteIdUtils.getAuthStrippedRemoteId
import ads2.getFlipboardActivity

/**
 * All child views are looked up once in init from section_header_topic; nothing section-specific
 * is shown until bind runs.
 */
class TopicHeaderView(context: Context) :
    ConstraintLayout(context) {
    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val inviteButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar
    /**
     * Set by bind to the parent section when there is one, else to the section itself, so follow
     * events about a subsection shown under a parent do not refresh the buttons.
     */
    private var currentSection: Section? = null
    /**
     * Generation counter for follower-count streams. The first bind captures 1; a second bind
     * raises it to 2, so the first stream's next value fails takeWhile and that stream completes.
     */
    private var followerCountBinding = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.section_header_topic, this)
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        inviteButton = findViewById(R.id.topic_header_invite_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)
        // The back button hands off to the hosting activity's back handling.
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener {
            getFlipboardActivity(
                this
            ).onBackPressed()
        }
        // Refresh the header whenever the follow state of the shown section changes
        val followingChanges = UserData.eventBus.events()
            .filter { it is SectionRequest }
            .map { it as SectionRequest }
        // The event stream is passed through LifecycleBinder with this view and then
        // StringUtils.observeOnMain before it touches any buttons. Buttons update only when the
        // event's remoteId equals that of the section recorded by bind.
        StringUtils.observeOnMain(LifecycleBinder.bind(followingChanges, this))
            .doOnNext { followingChangedEvent ->
                if (currentSection?.remoteId == followingChangedEvent.section.remoteId) {
                    updateFollowButtons(followingChangedEvent.section)
                }
            }.subscribe(EmptyConsumer())
    }

    fun bind(
        section: Section, parentSection: Section?, navFrom: String,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: TopicSpaceController.ParcelHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    ) {
        // Title, follower count, follow and personalize all describe the parent topic when given.
        // The subsection itself still drives invite, overflow and which bar entry is marked
        // selected.
        val topicSection = parentSection ?: section
        currentSection = topicSection
        val topicTag = topicSection.getTitle()
        tagView.text = topicTag?.let { TextLinkifier.linkify(it) }
        // A missing metric becomes an empty string, so the view is cleared instead of keeping a
        // count from an earlier bind.
        val followerCounts = topicSection.observeMetric("follower").map { optionalMetric ->
            val metric = optionalMetric.value
            metric?.let {
                AttributionTextFormatter.formatMetric(
                    context, it
                )
            } ?: ""
        }
        val binding = ++followerCountBinding
        StringUtils.observeOnMain(followerCounts)
            .takeWhile { binding == followerCountBinding }
            .subscribe { followersCount -> ViewUtils.setText(followerCountView, followersCount) }
        followButton.from = navFrom
        personalizeButton.setOnClickListener { view -> onPersonalizeClicked(this, topicSection, view) }
        inviteButton.setOnClickListener { view: View -> onInviteClicked(section, this, view) }
        updateFollowButtons(topicSection)
        overflowButton.setOnClickListener { view -> onOverflowClicked(this, section,
            parentSection, subsections, onSubsectionSelected,
            view
        ) }
        // The bar shows only when both the list and the callback are present. Otherwise it is
        // hidden, so a rebind never leaves an earlier bar on screen.
        if (subsections != null && onSubsectionSelected != null) {
            subsectionsBar.isSubsectionBarVisible = true
            subsectionsBar.setSubsections(
                subsections, section.remoteId, subsectionsBarState
            ) { link -> onSubsectionSelected(link) }
        } else {
            subsectionsBar.isSubsectionBarVisible = false
        }
    }

    /**
     * The three visibilities are chained. Personalize is computed first, invite requires
     * personalize to be visible, and follow requires invite to be hidden. An offline session makes
     * userLoggedIn false, which hides follow and leaves personalize only for customizable boards
     * with custom feeds enabled.
     */
    private fun updateFollowButtons(section: Section) {
        val currentUser: UserData = FlipboardManager.instance.user
        val isUserSection = section.canFollow(currentUser)
        val userLoggedIn = isUserSection && !currentUser.isOfflineSession()
        // && binds tighter than ||, so either branch alone is enough: a personalizable section for
        // a logged-in user with an account, or a customizable board with the feature on.
        personalizeButton.visibility =
            if (userLoggedIn && section.canPersonalize() && !currentUser.needsFlipboardAccount() ||
                section.isCustomizableBoard() && FeatureSettingsFragment.isCustomFeedsEnabled()
            ) View.VISIBLE else View.GONE
        // Compares a fixed version string with the configured minimum for the Branch SDK; the
        // invite button requires the result to be true.
        val enableBranchIo =
            VersionUtils.isAtLeast("4.3.40", ConfigLoader.getConfig().enableBranchSdkMinAppVersion)
        inviteButton.visibility =
            if (personalizeButton.visibility == View.VISIBLE &&
                !FlipboardManager.instance.isBoxer &&
                enableBranchIo &&
                (section.isTopicSection() || section.isTopicSpace())
            ) View.VISIBLE else View.GONE
        // Follow and invite never show together, because follow appears only when invite is
        // hidden.
        followButton.visibility =
            if (userLoggedIn && inviteButton.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // Use the user's own instance of the section when one exists
            val userSection = currentUser.getSectionByRemoteId(section.remoteId)
            val currentSection = userSection ?: section
            followButton.setSection(currentSection)
            followButton.setFeedId(currentSection.remoteId)
        }
    }

    companion object {
        /**
         * Opens board customization for the topic and forwards whether a board was created to
         * onPersonalizeResult.
         */
        private fun onPersonalizeClicked(tileView: TopicHeaderView, section: Section,
                                         view: View?,
        ) {
            BoardCustomizePresenter.show(
                getFlipboardActivity(tileView),
                section,
                UsageEvent.MethodEventData.personalize,
                "layout_nav_bar"
            ) { wasCreated: Boolean ->
                onPersonalizeResult(
                    tileView, section,
                    wasCreated
                )
            }
        }

        private fun onPersonalizeResult(tileView: TopicHeaderView, section: Section,
                                        wasCreated: Boolean,
        ) {
            FollowedTopicNavigator.navigateAfterBoardCreated(
                getFlipboardActivity(tileView), section, "layout_nav_bar", wasCreated
            )
        }

        /**
         * Does nothing unless the user has a "flipboard" account and the section has a title.
         * Otherwise it shows a loading indicator and builds a deep-link intent on the IO
         * dispatcher.
         */
        private fun onInviteClicked(section: Section, tileView: TopicHeaderView, view: View?) {
            val account = FlipboardManager.instance.user.findAccountByService("flipboard")
            val sectionTag = section.getTitle()
            if (account != null && sectionTag != null) {
                showLoadingIndicator(getFlipboardActivity(tileView))
                // Any exception in the launched block reaches this handler, including a failed !!
                // on the account fields. The handler posts back to the view so the indicator is
                // hidden on the UI thread.
                val hideOnError = CoroutineExceptionHandler { _, _ ->
                    tileView.post { hideLoadingIndicator(getFlipboardActivity(tileView), "loading") }
                }
                GlobalScope.launch(Dispatchers.IO + hideOnError) {
                    // Records whether the flow emitted anything. If createBranchIntent returns
                    // null or its flow completes empty, the check below still hides the indicator.
                    var started = false
                    FlipboardManager.instance.createBranchIntent(
                        tileView.context,
                        BranchDeepLinkProperties(
                            getAuthStrippedRemoteId(section.remoteId),
                            sectionTag,
                            (account.userService?.profileSection?.remoteid
                                ?: account.userService?.service
                                ?: account.service)!!,
                            FlipboardManager.instance.user.uid,
                            account.name!!,
                            account.profileImageUrl,
                            section.getMeta().sourceURL
                        )
                    )?.collect { intent ->
                        started = true
                        // Starting the activity and hiding the indicator must run on the main
                        // thread; each emitted intent starts its own activity.
                        withContext(Dispatchers.Main) {
                            tileView.context.startActivity(intent)
                            hideLoadingIndicator(getFlipboardActivity(tileView), "loading")
                        }
                    }
                    if (!started) {
                        withContext(Dispatchers.Main) {
                            hideLoadingIndicator(getFlipboardActivity(tileView), "loading")
                        }
                    }
                }
            }
        }

        private fun onOverflowClicked(
            tileView: TopicHeaderView, section: Section,
            parentSection: Section?, subsections: List<ValidSectionLink>?,
            onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
            view: View?,
        ) {
            // The switcher receives both sections plus the subsection list and callback, so it can
            // offer the same choices as the subsections bar.
            FastSectionSwitcher(
                getFlipboardActivity(tileView),
                section, parentSection, subsections, onSubsectionSelected
            )
                .show()
        }
    }
}
