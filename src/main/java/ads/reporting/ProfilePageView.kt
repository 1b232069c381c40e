/*
 * Builds a profile screen inside a CoordinatorLayout. The init block inflates the layout, wires
 * the header buttons and the metric bar, and places the magazine grid and the storyboard list as
 * two children of a ViewFlipper. Metric values start from counts cached in the user
 * SharedPreferences and are replaced when the commentary fetch in refreshData returns profile
 * metrics, which are then written back to the same keys. openSubTab starts refreshData, and while
 * the view is attached, account changes and user data bus events rebind the header, reload
 * magazines or update metric values. selectContentPage keeps currentContentPage, the selected
 * metric, the displayed flipper child and the FAB visibility in step.
 */
package ads.reporting

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import auth.AuthManager
import login.LoginResult
import app.prefs.ViewUtils as ColorUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MetricBar
import flipboard.gui.SubTabController
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.CoreActionSource
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.history.ViewHistoryActivity
import flipboard.history.ViewHistoryHelper
import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.BoardFeedRequest
import flipboard.service.FlipboardManager
import flipboard.service.LikesUpdatedEvent
import flipboard.service.MagazineRequest
import flipboard.service.MagazinesChangedEvent
import flipboard.service.ProfileUpdatedEvent
import flipboard.service.Section
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserData
import flipboard.service.SettingsPreferences.getUserPrefs
import flipboard.toolbox.usage.UsageEvent
import followers.list.FollowersListView
import app.melsarix.MelsaRixController
import app.melsarix.MelsaRixItem
import app.melsarix.TocSectionsView
import ads2.ActivityNavigator
import ads2.getFlipboardActivity
import ads2.SignInManager.hasPendingAccount
import observers.EmptyConsumer as EmptyObserver
import reactive.takeUntilDetach
import text.StringFormatter
import text.observeOnMain
import text.subscribeOnIo as subscribeOnBackground

/**
 * Profile page showing the user's header, metrics and a list of their magazines and storyboards.
 */
class ProfilePageView(
    context: Context,
    private val onShareProfile: () -> Unit = {}
): CoordinatorLayout(context), SubTabController {

    // These bound views come from ids in R.layout.profile_page, which init inflates into this view
    // before any of them is used.
    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)
    private val headerViewHistoryButton: View by bindView(R.id.profile_page_header_history)
    private val headerSettingsButton: View by bindView(R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bindView(R.id.profile_page_header_find_friends)
    private val headerShareProfileButton: View by bindView(R.id.profile_page_header_share_profile)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    private val followersCountFormat: String by bindString(R.string.follower_header_view_placeholder_format)
    private val galleNexFab: FloatingActionButton by bindView(R.id.magazine_grid_floating_action_button)
    // Starts as MAGAZINES, so the forced selectContentPage(MAGAZINES) in init sets up the page
    // without submitting a page-change usage event.
    private var currentContentPage = CountedItemType.MAGAZINES
    // Holds cached counts under local_like_count, local_flip_count, local_storyboard_count and
    // local_video_count. applyProfileMetrics writes them and init reads them back before the
    // server answers.
    private val localPreferences: SharedPreferences = getUserPrefs()
    // Both list controllers are assigned in init. Their recycler views become the flipper's first
    // and second children.
    private val melsaRixView: MelsaRixController
    private val storyboardListView: TocSectionsView
    // Non-null only while the pending-account education view is inflated in the layout. The
    // account-change observer removes it and sets this back to null.
    private var anonymousEduView: View? = null
    override val view: ProfilePageView
        get() = this


    init {
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)

        // Tapping the profile image and tapping the username both open the Account preferences
        // screen.
        profileHeaderView.onProfileClickListener = { openAccountSettings(context) }
        profileHeaderView.onUsernameClickListener = { openAccountPreferences(context) }
        profileHeaderView.onFollowersClickListener = { showFollowersSheet(context) }
        profileHeaderView.bindAccount(context)

        headerSettingsButton.setOnClickListener { openSettings(context, it) }
        headerFindFriendsButton.setOnClickListener { openFindFriends(context, it) }
        headerShareProfileButton.setOnClickListener { openShareProfile(this, it) }

        val metrics = listOf(
            Metric("articles"), Metric("favorite"), Metric("magazineCount"), Metric("packageCount"), Metric("videos")
        )
        // isMetricVisible decides each metric. While the user needs an account all five are
        // hidden. Otherwise only magazineCount and packageCount show.
        metricBar.addMetrics(metrics) {
            isMetricVisible(it)
        }
        // default metrics until we hear from server
        metricBar.setMetricValue("favorite", localPreferences.getInt("local_like_count", 0))
        metricBar.setMetricValue("articles", localPreferences.getInt("local_flip_count", 0))
        // packageCount and videos go through updateMetricCount here, matching the hideIfZero
        // updates that applyProfileMetrics makes for the same two metrics.
        metricBar.updateMetricCount("packageCount", localPreferences.getInt("local_storyboard_count", 0), true)
        metricBar.updateMetricCount("videos", localPreferences.getInt("local_video_count", 0), true)

        val recyclerView = RecyclerView(context)
        // The controller's count callback is passed through updateMagazineCount, which adds the
        // user's allMagazines size to it.
        melsaRixView =
            MelsaRixController(recyclerView, canReorderItems = true, hasActionMenu = true) {
                updateMagazineCount(magazineCount = it.toInt())
            }
        melsaRixView.setItemActionListener(GridItemClickHandler())
        val fabIcon = galleNexFab.drawable
        // The FAB icon drawable is tinted white in place before the click handler is set.
        ColorUtil.setTintCompat(fabIcon, ColorUtil.getColorCompat(context, R.color.white))
        galleNexFab.setOnClickListener { openGalleNex(context, it) }

        storyboardListView = TocSectionsView(context) {
            openTocSection(context, it)
        }

        // selectContentPage shows child contentPage.index, so adding the grid first and the
        // storyboard list second fixes which index shows which list.
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(storyboardListView.recyclerView)

        // force is needed because currentContentPage already equals MAGAZINES, and an unforced
        // call would return early without setting the FAB, selected metric or flipper child.
        selectContentPage(CountedItemType.MAGAZINES, true)

        // For a pending account, the stub is inflated with a sign-up button and profile sharing is
        // hidden. The account-change observer in onAttachedToWindow undoes both.
        if (hasPendingAccount()) {
            val eduView = findViewById<ViewStub>(R.id.profile_page_anonymous_edu).inflate()
            eduView.findViewById<View>(R.id.profile_anonymous_signup_button)
                .setOnClickListener { openSignUp(it) }
            anonymousEduView = eduView
            headerShareProfileButton.visibility = View.GONE
        }

        metricBar.setOnMetricClickListener { metricType ->
            onMetricClicked(context, metricType)
        }

        headerViewHistoryButton.setOnClickListener {
            openViewHistory(context, it)
        }
    }

    // Logs an enter event carrying navFrom, reloads metrics, magazines and storyboards, then asks
    // ViewHistoryHelper for its tooltip on the history button.
    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        refreshData()
        ViewHistoryHelper.showEduTooltip(headerViewHistoryButton)
    }

    override fun refresh() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach creates fresh subscriptions on the main thread, and takeUntilDetach(this)
        // bounds each one to the attachment.
        AuthManager.get().accountChanges()
            .observeOnMain()
            .doOnNext {
                profileHeaderView.bindAccount(context)
                // Runs only once the account is no longer pending and the education view still
                // exists. The page is reselected with force so the FAB visibility is recomputed
                // for the now-signed-in user.
                if (!hasPendingAccount() && anonymousEduView != null) {
                    (anonymousEduView!!.parent as ViewGroup).removeView(anonymousEduView)
                    selectContentPage(CountedItemType.MAGAZINES, true)
                    anonymousEduView = null
                    headerShareProfileButton.visibility = View.VISIBLE
                }
            }
            .takeUntilDetach(this)
            .subscribe()

        UserData.eventBus.events()
            .observeOnMain()
            .doOnNext {
                // Board and magazine requests reload the grid and scroll to the given remote id,
                // while MagazinesChangedEvent reloads without scrolling. For TitlesChangedRequest
                // with 6 sections, "follow" is set to 5.
                when (it) {
                    is BoardFeedRequest -> loadMagazines(it.boardRemoteId)
                    is MagazineRequest -> loadMagazines(it.magazineRemoteId)
                    is MagazinesChangedEvent -> loadMagazines(null)
                    is TitlesChangedRequest -> metricBar.setMetricValue("follow", FlipboardManager.getInstance().sections.size - 1)
                    is ProfileUpdatedEvent -> profileHeaderView.bindAccount(context)
                    is LikesUpdatedEvent -> {
                        // The counts are reread from the local cache, not taken from the event.
                        metricBar.setMetricValue("favorite", localPreferences.getInt("local_like_count", 0))
                        metricBar.setMetricValue("articles", localPreferences.getInt("local_flip_count", 0))
                    }
                }
            }
            .takeUntilDetach(this)
            .subscribe()
    }

    // Taps are ignored while the user needs an account. For the two list metrics,
    // selectContentPage returns false when that page is already shown, so a second tap scrolls the
    // list to the top instead.
    private fun onMetricClicked(context: Context, metricType: String) {
        val user = FlipboardManager.getInstance().user
        if (user.needsFlipboardAccount()) {
            return
        }
        when (metricType) {
            "magazineCount" -> if (!selectContentPage(CountedItemType.MAGAZINES)) {
                melsaRixView.scrollToTop()
            }
            "packageCount" -> if (!selectContentPage(CountedItemType.STORYBOARDS)) {
                storyboardListView.scrollToTop()
            }
            "favorite" -> {
                UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                // The likes screen opens only when the user has a uid.
                user.uid?.also { ActivityNavigator.openLikes(context, uid = it, "profile") }
            }
            "articles" -> {
                UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                // If no account matches that service name, the tap does nothing beyond the usage
                // event.
                FlipboardManager.getInstance().user.findAccountByService("flipboard")?.apply {
                    val section = Section(this)
                    SectionLauncher.createForSection(section)
                        .section(context, fromSource = "profile")
                }
            }
            "videos" -> {
                user.uid?.also { uid ->
                    val covervideoId = "flipboard/list%2Fvideos%2F$uid"
                    // The section id puts the uid after percent-encoded slashes, so uid 42 gives
                    // an id ending in list%2Fvideos%2F42.
                    SectionLauncher.createForId(sectionIdentifier = covervideoId)
                        .section(context, fromSource = "profile")
                }
            }
        }
    }

    private fun openAccountPreferences(context: Context) {
        FLPreferenceActivity.launchScreen(context, FLPreferenceActivity.Screen.Account)
    }

    private fun openSignUp(view: View) {
        AccountLoginActivity.start(
            context = getFlipboardActivity(),
            from = "profile",
            forceLogin = false,
            requestCode = 1234
        ) { loginResult: LoginResult ->
            if (loginResult.isSuccess) {
                // After a successful login the magazine page is forced again, so the FAB can
                // appear, and all profile data is refetched.
                selectContentPage(CountedItemType.MAGAZINES, true)
                refreshData()
            }
        }
    }

    private fun refreshData() {
        // The status id embeds the user's uid with a "-0" suffix. The metrics for the bar come
        // back through onCommentaryResult.
        val statusId = "flipboard-_posts_:m:" + FlipboardManager.getInstance().user.uid + "-0"
        FlipboardManager.getInstance().fetchCommentary(listOf(statusId)) {
            onCommentaryResult(it)
        }
        loadMagazines(null)
        loadStoryboards()
    }

    // Only scrolls the visible list to the top and does not reload any data.
    fun refreshContent() {
        when (currentContentPage) {
            CountedItemType.MAGAZINES -> melsaRixView.scrollToTop()
            CountedItemType.STORYBOARDS -> storyboardListView.scrollToTop()
        }
    }

    // Returns false and changes nothing when the page is already current and force is false. The
    // usage event is sent only on a real page change, and the FAB shows only on the magazine page
    // for a user with an account.
    private fun selectContentPage(contentPage: CountedItemType, force: Boolean = false): Boolean {
        if (!force && currentContentPage == contentPage) {
            return false
        }

        if (currentContentPage != contentPage) {
            UsageEvent.create(contentPage.usageType, UsageEvent.EventCategory.profile).submit()
        }
        currentContentPage = contentPage

        galleNexFab.visibility = if (contentPage != CountedItemType.MAGAZINES ||
            FlipboardManager.getInstance().user.needsFlipboardAccount())
            View.GONE
        else
            View.VISIBLE

        metricBar.setSelectedMetric(contentPage.metricType)
        viewFlipper.displayedChild = contentPage.index
        return true
    }

    // Does nothing while the user needs an account. The owned and contributor magazine lists are
    // read before the board fetch, and the grid is filled in doFinally.
    private fun loadMagazines(newlyAddedMagazineToScrollTo: String?) {
        if (FlipboardManager.getInstance().user.needsFlipboardAccount()) {
            return
        }
        val userMagazines = FlipboardManager.getInstance().user.magazines
        val userContributorMagazines = FlipboardManager.getInstance().user.contributorMagazines
        var userBoards = emptyList<TocSection>()
        FlipboardManager.getInstance().configProvider.fetchBoards()
            .subscribeOnBackground()
            .observeOnMain()
            .doOnNext { response ->
                // valid boards have an id and a remote id but no root topic
                userBoards = response.getResults().filter { boardSection ->
                    !boardSection.getBoardId().isNullOrEmpty()
                        && boardSection.getRemoteid().isNotEmpty()
                        && boardSection.getRootTopic()?.remoteid == null
                }
            }
            .doFinally {
                // Because this is in doFinally, it also runs when the board fetch fails, and the
                // grid is then filled with userBoards still empty.
                melsaRixView.setMagazineSections(userMagazines, userContributorMagazines, userBoards)
                if (newlyAddedMagazineToScrollTo != null) {
                    melsaRixView.scrollToItem(newlyAddedMagazineToScrollTo)
                }
                // The count is the sum of the three lists, for example 2 owned, 1 contributor and
                // 3 boards give 6.
                metricBar.setMetricValue("magazineCount", userMagazines.size + userContributorMagazines.size + userBoards.size)
            }
            .subscribe(EmptyObserver())
    }

    // Does nothing while the user needs an account. A null packages field yields an empty list,
    // and entries whose toTocSection returns null are dropped.
    private fun loadStoryboards() {
        if (FlipboardManager.getInstance().user.needsFlipboardAccount()) {
            return
        }
        FlipboardManager.getInstance().configProvider.apiService.getStoryboardsList()
            .subscribeOnBackground()
            .observeOnMain()
            .doOnNext { listStoryboardsResponse ->
                val tocSections = listStoryboardsResponse.packages?.mapNotNull { it.toTocSection() } ?: emptyList()
                storyboardListView.setSections(tocSections)
            }
            .subscribe(EmptyObserver())
    }

    private fun openViewHistory(context: Context, view: View) {
        // The same "profile_icon_button" source is passed to the activity and set as nav_from on
        // the tap_action event.
        ViewHistoryActivity.start(context, "profile_icon_button")
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).also {
            it.set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
            it.submit()
        }
    }

    /**
     * Handle clicking on an item in the magazine grid.
     */
    private inner class GridItemClickHandler : MelsaRixController.ItemActionListener {
        /**
         * Header and placeholder items ignore taps. Profile items open by the magazine's remote
         * id, and magazine items launch their TocSection directly.
         */
        override fun onItemAction(item: MelsaRixItem) {
            when (item) {
                is MelsaRixItem.GridHeaderItem -> {}
                is MelsaRixItem.GridPlaceholderItem -> {}
                is MelsaRixItem.GridProfileItem -> {
                    ActivityNavigator.openSection(context, item.magazine.remoteid, "profile")
                }
                is MelsaRixItem.GridMagazineItem -> {
                    SectionLauncher.create(item.tocSection)
                        .section(context, fromSource = "profile")
                }
            }
        }
    }

    private fun updateMagazineCount(magazineCount: Int) {
        // For example, a callback value of 3 with 5 entries in allMagazines sets magazineCount to
        // 8.
        metricBar.setMetricValue("magazineCount",
            FlipboardManager.getInstance().user.allMagazines.size + magazineCount)
    }

    private fun onCommentaryResult(result: CommentaryResult) {
        val metrics = result.getProfileMetrics()
        // Null or empty metrics leave the bar unchanged. post moves the update onto the view's UI
        // thread queue.
        if (!metrics.isNullOrEmpty()) {
            post { applyProfileMetrics(metrics) }
        }
    }

    private fun applyProfileMetrics(metrics: List<Metric>) {
        // follow and magazine counts are kept up to date locally
        metrics.filter { it.getType() != "follow" && it.getType() != "magazineCount" }.forEach {
            // "follower" only updates the header text, through the placeholder format string. The
            // other types cache their raw value for the next init and then update the bar, and
            // packageCount and videos are hidden when zero.
            when (it.getType()) {
                "follower" -> {
                    profileHeaderView.setFollowersCount(StringFormatter.format(followersCountFormat, it.getValue()))
                }
                "favorite" -> {
                    localPreferences.edit().putInt("local_like_count", it.getRaw()).apply()
                    metricBar.setMetric(it)
                }
                "articles" -> {
                    localPreferences.edit().putInt("local_flip_count", it.getRaw()).apply()
                    metricBar.setMetric(it)
                }
                "packageCount" -> {
                    localPreferences.edit().putInt("local_storyboard_count", it.getRaw()).apply()
                    metricBar.updateMetric(it, hideIfZero = true)
                }
                "videos" -> {
                    localPreferences.edit().putInt("local_video_count", it.getRaw()).apply()
                    metricBar.updateMetric(it, hideIfZero = true)
                }
            }
        }
    }

    private fun isMetricVisible(m: String?): Boolean {
        // Every metric is hidden for a user who needs an account. Otherwise articles, favorite and
        // videos are hidden and everything else is shown.
        return if (FlipboardManager.getInstance().user.needsFlipboardAccount()) {
            false
        } else {
            when (m) {
                "articles", "favorite", "videos" -> false
                else -> true
            }
        }
    }

    private fun openGalleNex(context: Context, view: View) {
        // galleNex receives the context cast to FlipboardActivity, a false flag and "profile" as
        // the source.
        galleNex(context as FlipboardActivity, false, "profile")
    }

    private fun showFollowersSheet(context: Context) {
        // A new bottom sheet and followers list are built on every tap, with the current uid, and
        // the usage event follows the show call.
        val dialog = BottomSheetDialog(context)
        val uid = FlipboardManager.getInstance().user.uid
        val followersListView = FollowersListView(context, uid)
        dialog.setContentView(followersListView.view)
        dialog.show()

        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
    }

    private fun openSettings(context: Context, it: View) {
        FLPreferenceActivity.launch(context)
    }

    private fun openFindFriends(context: Context, it: View) {
        ActivityNavigator.openFindFriends(context, FlipboardManager.getInstance().user.uid, fromSource = "profile")
    }

    private fun openShareProfile(view: View, it: View) {
        // Sharing runs only when the account lookup succeeds. onShareProfile is called after the
        // share action is started, so the constructor's callback never fires when no account is
        // found.
        FlipboardManager.getInstance().user.findAccountByService("flipboard")?.also {
            val section = Section(it)
            FeedActionsHandler.share2(SectionNavParams(view.getFlipboardActivity(), section, "profile"),
                CoreActionSource.SectionSource(section))
            onShareProfile()
        }
    }

    private fun openTocSection(context: Context, tileTocSection: TocSection) {
        // Storyboard taps open their section with "profile" as the source.
        SectionLauncher.create(tileTocSection)
            .section(context, fromSource = "profile")
    }

    private fun openAccountSettings(context: Context) {
        // This opens the same Account preferences screen as openAccountPreferences.
        FLPreferenceActivity.launchScreen(context, FLPreferenceActivity.Screen.Account)
    }
}
