/*
 * Builds and drives a paged flip view for one section: on tablets a horizontal flip view paired
 * with a scrubber, on phones a bare vertical flip view. SectionView creates a SectionPaginator
 * whose group callback feeds the SectionPagerAdapter built in onCreate, and its page-change,
 * flip-state and layout listeners pass the current index and size back to the paginator. onCreate
 * attaches the adapter, restores state and opens Rx subscriptions; onDestroy removes the listeners
 * and disposes those subscriptions. Two flags carry session tracking: sessionActive follows
 * activation, while trackingStarted makes start and end usage reports strictly alternate. Click
 * and toolbar handlers route item taps and menu actions to navigation, compose, report and
 * unfollow flows.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import text.FeatureFlags
import text.observeOnMain
import rx.bindToLifecycle as bind
import app.prefs.ViewUtils
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import community.CommunityActions
import com.flipboard.flip.ItemFlipPresenter
import com.trello.rxlifecycle4.android.ActivityEvent as LifecycleEvent
import app.settings.FeatureSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.section.item.RoundUpItemView
import flipboard.home.SearchFragment
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialAccountHelper
import flipboard.service.SocialRepository
import flipboard.service.UserData
import flipboard.space.TopicSpaceController
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.WebActions
import io.reactivex.rxjava3.disposables.Disposable
import ads.reporting.ReturnToTopListener
import ads.reporting.SectionMembersDialog
import ads2.AppRestarter
import ads2.getFlipboardActivity
import ads2.logNonFatal
import ads.reporting.UsageEventFactory
import viewstate.setActive
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Used only by onClick, which writes a debug line only when this logger is enabled.
 */
private val log: Logger = Logger.create("section_view")

/**
 * Hosts a section's flip view and wires together its pager adapter,
 * [SectionPaginator] and session tracking.
 */
class SectionView(
    private val originalNavFrom: String,
    private val parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    private val showToolbar: Boolean,
    section: Section,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: TopicSpaceController.ParcelHolder? = null,
    private val onSubsectionSelected: ((ValidSectionLink?) -> Unit)? = null,
    private val followButtonEnabled: Boolean,
    private val enableFlipToRefresh: Boolean,
    private val launchedFromOtherApp: Boolean,
    suppressMagazineCover: Boolean,
    private val inHomeCarousel: Boolean = false,
    private val openSocialCard: Boolean = false,
    private var active: Boolean,
    private val activity: FlipboardActivity
) : ReturnToTopListener, View.OnClickListener, Toolbar.OnMenuItemClickListener {

    // Non-null only in the tablet layout; every phone-path use goes through a safe call.
    private val scrubber: SectionScrubber?
    private var navFrom: String = originalNavFrom

    // True between startSession and endSession; gates the foreground/background handling in
    // onCreate and decides whether onDestroy must end the session.
    private var sessionActive = false
    // Null until onCreate, so paginator group callbacks and scrubber label taps made before then
    // do nothing.
    private var pagerAdapter: SectionPagerAdapter? = null
    // Renames the generated getter so it does not clash with the explicit getContainerView()
    // function below.
    @get:JvmName("getContainerViewProperty")
    val containerView: View
    private val sectionPaginator: SectionPaginator

    private var undoSnackbar: Snackbar? = null
    // Kept as a field so onDestroy can remove the same listener instance it added.
    private val onFlipStateChanged: (FlipView.FlipState) -> Unit
    // Kept as a field for the same reason: removal in onDestroy needs the identical instance.
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    // Read by supportsUndo.
    private var loadingMore: Boolean = false
    // Filled by onCreate and disposed then cleared in onDestroy.
    private val subscriptions: MutableList<Disposable> = mutableListOf()
    // Changed only by compareAndSet in startTracking and endTracking, so a start is reported only
    // after an end and vice versa.
    private val trackingStarted = AtomicBoolean(false)

    // Shared with the paginator and adapter; this class increments its page and click counts and
    // adds time-spent totals.
    private val sectionStats = SectionViewUsageTracker(
        inHomeCarousel = inHomeCarousel,
        parentSection = parentSection,
        navFromSection = navFromSection,
        navFromItem = navFromItem
    )

    // flipView and pagerFlipView hold the same instance.
    val flipView: FlipView
    private val pagerFlipView: FlipView

    private val initialSection: Section = section

    // Chooses the layout by device type; scrubber, containerView and the flip view must all be
    // assigned here because they are vals.
    init {
        val flipViewLocal: FlipView
        val containerLocal: View

        // Tablet: the container is the inflated layout and the flip view is found inside it.
        flipViewLocal = if (FlipboardManager.instance.isTablet) {
            containerLocal =
                View.inflate(activity, R.layout.section_with_scrubber, null)
            val tabletFlip = containerLocal.findViewById<FlipView>(R.id.section_view_flipview)
            val scrubberView =
                containerLocal.findViewById<SectionScrubber>(R.id.section_view_scrubber)
            scrubber = scrubberView
            tabletFlip.setOrientation(FlipView.Orientation.HORIZONTAL)
            // Keeps the scrubber on the page the flip view shows.
            tabletFlip.setOnPageChangedListener { currIndex, _ -> scrubberView.setPosition(currIndex) }
            // Dragging the scrubber jumps straight to the page with no animation.
            scrubberView.setScrubberListener(object : SectionScrubber.ScrubberListener {
                override fun onPositionChanged(position: Int) {
                    tabletFlip.setCurrentPage(position, false)
                }

                override fun onScrubFinished() {}
            })
            scrubberView.setLeftLabelClick { tabletFlip.setCurrentPage(0, true) }
            // Jumps to the last page, e.g. a count of 12 lands on index 11; nothing happens before
            // the adapter exists.
            scrubberView.setRightLabelClick {
                pagerAdapter?.let { adapter ->
                    tabletFlip.setCurrentPage(adapter.count - 1, true)
                }
            }
            tabletFlip
        } else {
            // Phone: the flip view itself is the container and there is no scrubber.
            scrubber = null
            val phoneFlip = FlipView(activity)
            containerLocal = phoneFlip
            phoneFlip.setOrientation(FlipView.Orientation.VERTICAL)
            phoneFlip.id = R.id.section_flip_view
            phoneFlip
        }

        containerView = containerLocal
        // The lambda pushes every regrouping from the paginator into the adapter once it exists.
        sectionPaginator =
            SectionPaginator(section,
                { groups -> pagerAdapter?.setGroups(groups) },
                suppressMagazineCover,
                activity,
                inHomeCarousel,
                sectionStats,
                originalNavFrom,
                openSocialCard)
        flipViewLocal.offscreenPageLimit = 2
        flipView = flipViewLocal
        pagerFlipView = flipViewLocal
        // Tells the paginator the landed page only when the flip settles to IDLE, not on each
        // intermediate change.
        onFlipStateChanged = { state ->
            if (state == FlipView.FlipState.IDLE) {
                sectionPaginator.onPageLanded(flipView.currentPageIndex)
            }
        }
        pagerFlipView.addOnStateChangedListener(onFlipStateChanged)
        // On each page change: notify the paginator, move the scrubber if present, count one more
        // page and record a page view for the current groups.
        pagerFlipView.setOnPageChangedListener { currIndex, _ ->
            sectionPaginator.onPageChanged(currIndex)
            scrubber?.setPosition(currIndex)
            sectionStats.pageCount = sectionStats.pageCount + 1

            SocialRepository.trackPageView(currIndex, sectionPaginator.groups)
            // Index 1 is the page after the first; the prompt is considered only on reaching it.
            if (currIndex == 1) {
                // Only prompt once the section holds something besides its cover
                if (section.items.any { !it.isSectionCover }) {
                    showGroupMagazinePromptIfNeeded(flipViewLocal.getFlipboardActivity(), section)
                }
            }
        }
        // Reports the flip view's width and height to the paginator on every global layout pass.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            sectionPaginator.onSizeChanged(
                flipView.width,
                flipView.height
            )
        }
    }

    fun getContainerView() = containerView

    fun getPagerFlipView() = pagerFlipView

    // Leaves a crash breadcrumb, then returns null unless the paginator has something to save; the
    // two keys are read back in onCreate.
    override val savedState: Bundle? get() {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_${section.remoteId}")
        return if (sectionPaginator.hasSavableState()) Bundle().apply {
            putBundle(
                "paginator",
                sectionPaginator.saveState()
            )
            putInt("section_page_index", flipView.currentPageIndex)
        } else null
    }

    // Index 0 or lower counts as the top.
    override val isAtTop: Boolean get() {
        return pagerFlipView.currentPageIndex <= 0
    }

    override val supportsUndo: Boolean get() {
        return loadingMore
    }

    // Always the section passed to the constructor.
    override val section: Section get() {
        return initialSection
    }

    override fun scrollToItem(scrollTo: Int) {
        pagerFlipView.setCurrentPage(scrollTo, true)
    }

    // Captures the current index before jumping to page 0 so the undo snackbar can return there;
    // any earlier snackbar is dismissed first so at most one is shown.
    override fun returnToTopOfFeed(showUndo: Boolean) {
        val originalIndex = pagerFlipView.currentIndex
        pagerFlipView.setCurrentPage(0, true)
        undoSnackbar?.dismiss()
        undoSnackbar = null
        if (showUndo) {
            undoSnackbar = showUndoSnackbar(pagerFlipView, originalIndex)
        }
    }

    // Items of the group on the current page; empty when the adapter is not built yet or the index
    // lies outside the groups.
    override val feedItems: List<FeedItem> get() {
        return pagerAdapter?.getGroups()
            ?.getOrNull(pagerFlipView.currentPageIndex)
            ?.items.orEmpty()
    }

    // Delegates to the inherited default implementation.
    override fun showUndoSnackbar(view: View, pageIndex: Int): Snackbar? {
        return super.showUndoSnackbar(view, pageIndex)
    }

    // Sessions start or end only when the active value actually changes and the change does not
    // come from the activity lifecycle; lifecycle-driven changes just update the flag and the
    // view.
    override fun onActiveChanged(active: Boolean, fromActivityLifecycle: Boolean) {
        if (this.active != active) {
            this.active = active
            containerView.setActive(active)
            if (!fromActivityLifecycle) {
                if (active) {
                    startSession()
                } else {
                    endSession()
                }
            }
        }
        // Runs on every call, even when the active value is unchanged.
        sectionPaginator.pageInserter.cancelPending(active)
    }

    override fun markBackground() {}

    // Ignores clicks while a touch is active; the clicked view's tag must be a FeedItem.
    override fun onClick(view: View) {
        if (FlipboardManager.instance.isTouchActive) {
            return
        }

        val feedItem = view.tag as FeedItem?
        when {
            feedItem == null || feedItem.isSectionCover -> {
                val logger = log
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "View had a null tag or item is section cover, can't handle click")
                }
            }
            else -> {
                val d1 = section
                // Stays null except for round-up views, which pass 0 and the "story_roundup"
                // layout name to openItem.
                var integer: Int? = null
                val validFeedItem = feedItem.toValidItem()
                // Items that fail conversion to a valid item are silently ignored.
                if (validFeedItem != null) {
                    val isRoundUp = view is RoundUpItemView
                    if (isRoundUp) {
                        integer = 0
                    }
                    val layout = if (isRoundUp) "story_roundup" else "layout"
                    SectionItemNavigator.openItem(
                        validFeedItem,
                        d1,
                        integer,
                        activity,
                        false,
                        view,
                        layout
                    )

                    // After opening, asks for similar stories to be inserted, counts the click and
                    // notifies the ad manager if the item's group carries an ad.
                    sectionPaginator.pageInserter.insertSimilarStories(feedItem)
                    sectionStats.itemClickCount = sectionStats.itemClickCount + 1
                    feedItem.parentGroup?.flintAd?.let<Ad, Unit> {
                        AdManager.notifyAdSelected(it)
                    }

                    // Promoted items report an ad click whose asset name depends on type;
                    // storyboard is tested before group, so an item matching both reports
                    // "StoryBoard".
                    if (feedItem.isPromoted) {
                        when {
                            feedItem.isStoryboardSection -> feedItem.dfpNativeCustomTemplateAd?.performClick(
                                "StoryBoard")
                            feedItem.isGroup -> feedItem.parentGroup?.dfpNativeCustomTemplateAd?.performClick(
                                "collection")
                            feedItem.isPost || feedItem.isVideo -> feedItem.dfpNativeCustomTemplateAd?.performClick(
                                "ContentURL")
                        }
                    }
                }
            }
        }
    }

    // Order matters: the adapter is built and the paginator restored before the adapter is
    // attached and the saved page index applied; listeners, subscriptions and session start
    // follow.
    override fun onCreate(savedState: Bundle?) {
        val onSectionOpenListener: View.OnClickListener = View.OnClickListener {
            openSection()
        }

        // The trailing lambda lets the adapter ask the paginator to drop an ad group after it has
        // been flipped past.
        pagerAdapter = SectionPagerAdapter(
            activity,
            section,
            parentSection,
            subsections,
            subsectionsBarState,
            onSubsectionSelected,
            this,
            this,
            { returnToTopOfFeed() },
            onSectionOpenListener,
            { sectionStats.pageCount = sectionStats.pageCount + 1 },
            navFrom,
            showToolbar,
            followButtonEnabled,
            launchedFromOtherApp,
            sectionStats,
            inHomeCarousel
        ) { group ->
            sectionPaginator.removeAdAfterFlip(group)
        }

        val pagerSavedState = savedState?.getBundle("paginator")
        if (pagerSavedState != null) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_${section.remoteId}")
        }
        // Called even when there is no saved bundle.
        sectionPaginator.restoreState(pagerSavedState)

        pagerFlipView.adapter = pagerAdapter
        // getInt yields 0 when the key is missing, so a bundle without an index restores page 0;
        // an index outside the adapter, e.g. 5 with a count of 3, is logged as non-fatal and the
        // page is left unchanged.
        savedState?.getInt("section_page_index")?.let { index ->
            when {
                pagerAdapter!!.count > index && index >= 0 -> flipView.currentPageIndex = index
                else -> {
                    logNonFatal(
                        IllegalStateException("Restored page index doesn't exist"),
                        "Index was $index, but adapter size was ${pagerAdapter!!.count}"
                    )
                }
            }
        }

        // Pull-to-refresh over the first page: past 0.9 the page shows it will refresh, and
        // releasing past 0.9 (e.g. 0.95, but not 0.85) refreshes the section.
        if (enableFlipToRefresh) {
            val inflate =
                LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, pagerFlipView, false)
            val page = inflate as PullToRefreshPage
            pagerFlipView.setRefreshOverFlip(page, object : FlipView.OverFlipListener {
                override fun onOverFlipRelease(lastOverFlipAmount: Float) {
                    if (lastOverFlipAmount > 0.9f) {
                        FeedUpdater.refreshSection(section, false, false)
                    }
                }

                override fun onOverFlipping(overFlipAmount: Float) {
                    page.setWillRefresh(overFlipAmount > 0.9f)
                }
            })
        }

        // When load-more is "disabled", flipping past the last page loads more by hand; if
        // ensureLoadingGroup returns true the view advances one page onto it.
        if (FlipboardManager.instance.networkManager.loadMoreMode == "disabled") {
            val inflater =
                LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, pagerFlipView, false)
            val page = inflater as PullToRefreshPage
            page.stateNotOverFlipTextId = R.string.flip_up_to_load_more
            page.stateOverFlipTextId = R.string.release_to_load_more
            pagerFlipView.setLoadMoreOverFlip(page, object : FlipView.OverFlipListener {
                override fun onOverFlipping(overFlipAmount: Float) {
                    page.setWillRefresh(overFlipAmount > 0.9f)
                }

                override fun onOverFlipRelease(lastOverFlipAmount: Float) {
                    if (lastOverFlipAmount > 0.9f) {
                        FeedUpdater.loadMoreForSection(section, false)
                        if (sectionPaginator.ensureLoadingGroup())
                            pagerFlipView.setCurrentPage(pagerFlipView.currentPageIndex + 1, true)
                    }
                }
            })
        } else {
            // Otherwise the end overflip shows only a grey view with no listener, so releasing it
            // does nothing.
            pagerFlipView.setLoadMoreOverFlip(
                View(activity).apply {
                    setBackgroundColor(
                        ViewUtils.getColor(
                            activity,
                            R.color.header_grey
                        )
                    )
                },
                null)
        }

        // Sets the scrubber page count now and again after every adapter data change.
        scrubber?.setNumberOfPages(pagerAdapter!!.count)
        pagerAdapter!!.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(pagerAdapter!!.count)
            }
        })
        pagerFlipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Only while a session is active: foreground restarts tracking, and background ends it
        // with "background" as the next navFrom.
        FeatureFlags.events()
            .observeOnMain()
            .doOnNext {
                if (sessionActive) {
                    when (it) {
                        is FeatureFlags.Event.Foreground -> startTracking()
                        is FeatureFlags.Event.Background -> endTracking("background")
                        else -> Unit
                    }
                }
            }
            .subscribe()
            .let { subscriptions.add(it) }

        // An already active view never sees an active change, so its session starts here.
        if (active) {
            startSession()
            containerView.setActive(active)
        }

        // Activity pause and resume pause and resume the usage stats.
        activity.lifecycleEvents()
            .doOnNext { event ->
                when (event) {
                    LifecycleEvent.PAUSE -> sectionStats.pause()
                    LifecycleEvent.RESUME -> sectionStats.resume()
                    else -> {
                    }
                }
            }
            .subscribe()
            .let { subscriptions.add(it) }

        // Adds time-spent reports for this section, matched by remoteId, to the stats.
        SectionViewUsageTracker.timeSpentEvents()
            .filter { it.sectionId == section.remoteId }
            .doOnNext { sectionStats.timeSpent = sectionStats.timeSpent + it.timeSpent }
            .subscribe()
            .let { subscriptions.add(it) }

        // When a group item is hidden, its franchise pages are removed by group id; other notices
        // are ignored.
        FlipboardManager.instance.user.noticeEvents.asObservable()
            .doOnNext {
                when (it) {
                    is UserData.HiddenItemNotice -> {
                        val groupId = it.item
                            .takeIf { it.isGroup }
                            ?.id
                        if (groupId != null) {
                            sectionPaginator.removeFranchisePages(groupId)
                        }
                    }
                    else -> {
                    }
                }

            }
            .subscribe()
            .let { subscriptions.add(it) }

        // Bound to the container view; shows the up-to-date snackbar only for this section's
        // no-new-items event.
        Section.changeEvents().asObservable()
            .bind(containerView)
            .filter { it is Section.GlobalEvent.NoNewItems }
            .doOnNext {
                if (section == it.section) {
                    AppRestarter.showSnackbar(getContainerView(), activity, R.string.your_feed_is_up_to_date, -1)
                }
            }
            .subscribe()
            .let { subscriptions.add(it) }

        // A finished full refresh, but not a load-more fetch, dismisses any pending undo snackbar.
        section.refreshEvents().asObservable()
            .bind(containerView)
            .filter { it is Section.Event.FetchEnded && !it.isLoadMore }
            .observeOnMain()
            .doOnNext {
                undoSnackbar?.dismiss()
                undoSnackbar = null
            }
            .subscribe()
            .let { subscriptions.add(it) }
    }

    // Undoes what onCreate and init registered; a session still active is ended so its usage is
    // reported.
    override fun onDestroy() {
        undoSnackbar = null
        sectionPaginator.destroy()
        pagerFlipView.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        pagerFlipView.removeOnStateChangedListener(onFlipStateChanged)
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
        if (sessionActive) {
            endSession()
        }
    }

    // Returns true for every handled item id, including report when the section has no author id,
    // and false otherwise.
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val menuItemId = menuItem.itemId

        return when (menuItemId) {
            R.id.section_to_top -> {
                returnToTopOfFeed(false)
                true
            }
            // Opens section info through the feed actions handler.
            R.id.section_flip_into -> {
                FeedActionsHandler.openInfo(
                    SectionNavParams(activity, section, "layout"),
                    FeedActionInfo.SectionInfo(section)
                )
                true
            }
            // The compose event is submitted first; for magazines, non-members, private profiles
            // and unconfirmed emails each get a dialog and no compose screen.
            R.id.section_create_flip -> {
                UsageEventFactory.createUrlFlipEvent(section, null, "flip_compose").submit()
                if (section.isMagazine) {
                    val userRepository = FlipboardManager.instance.user
                    val userService =
                        userRepository.findAccountByService("flipboard")?.userService
                    if (!section.author.isMember) {
                        CommunityActions.instance.showRequireMember(activity, section, "flip_compose")
                        return true
                    }
                    if (userRepository.privateProfile) {
                        SocialAccountHelper.instance.showMakeProfilePublicDialog(activity, "post")
                        return true
                    }
                    // The email check is skipped when there is no account for the "flipboard"
                    // service.
                    if (userService != null && !userService.confirmedEmail) {
                        SocialAccountHelper.instance
                            .showConfirmEmailDialog(
                                activity,
                                section.remoteId,
                                section.title,
                                userService.email,
                                "post",
                                "flip_compose")
                        return true
                    }
                }

                activity.startActivity(ItemFlipPresenter.newComposeIntent(activity, section, "flip_compose"))
                true
            }
            R.id.section_view_on_web -> {
                // Opens the author's URL only when one exists and parses.
                section.author.authorUrl?.let {
                    val uri = Uri.parse(it)
                    uri?.apply { WebActions.instance.openUrl(activity, this) }
                }
                true
            }
            R.id.section_open_search -> {
                SearchFragment.Companion.newInstance(null).show(activity.supportFragmentManager, "search")
                true
            }
            R.id.section_unfollow -> {
                val user = FlipboardManager.instance.user
                // Unfollows the parent section when there is one, otherwise this section.
                user.unsubscribeSection(
                    parentSection ?: section,
                    true,
                    "layout",
                    null,
                    null)
                true
            }
            R.id.section_remove_self_as_contributor -> {
                tryRemoveSelfFromContributors(activity, section)
                true
            }
            R.id.section_block_user_toggle -> {
                WebActions.instance.blockUser(section, activity)
                true
            }
            R.id.section_report_user -> {
                section.authorId?.let {
                    val author = section.author
                    WebActions.Reporter.instance.report(activity, it, author.authorUsername, section)
                    true
                } ?: true
            }
            R.id.section_mute_user -> {
                section.author.profileSectionLink?.apply {
                    WebActions.instance.openProfile(activity, this)
                }
                true
            }
            R.id.section_item_prominence_override -> {
                val intent = Intent(activity, SettingsDensityActivity::class.java)
                intent.putExtra("extra_section_id", section.remoteId)
                activity.startActivity(intent)
                true
            }

            else -> false
        }
    }

    // Marks the paginator as entered, starts tracking if not already started and records a page
    // view for the current page.
    private fun startSession() {
        sessionActive = true
        sectionPaginator.entered = true
        startTracking()
        SocialRepository.trackPageView(flipView.currentPageIndex, sectionPaginator.groups)
    }

    // Passes originalNavFrom, so a session ended by deactivation resumes with the original source.
    private fun endSession() {
        sectionPaginator.entered = false
        sessionActive = false
        endTracking(originalNavFrom)
    }

    // Reports the end under the current navFrom, then stores the next source for the following
    // session.
    private fun endTracking(nextSessionNavFrom: String) {
        if (trackingStarted.compareAndSet(true, false)) {
            sectionStats.endSession(section, navFrom)
            navFrom = nextSessionNavFrom
        }
    }

    private fun startTracking() {
        if (trackingStarted.compareAndSet(false, true)) {
            sectionStats.startSession(section, navFrom)
        }
    }

    // Does nothing for hidden sections or group magazines whose switcher is hidden; otherwise
    // shows the members dialog, the info sheet for owned magazines when enabled, or the fast
    // switcher.
    private fun openSection() {
        if (!section.isHidden && !(section.isGroupMagazine && FeatureSettingsFragment.hideSwitcherForGroupMagazines())) {
            when {
                section.isMagazine -> SectionMembersDialog.showMembersDialog(activity, section, "fast_section_switcher")
                FeatureSettingsFragment.isVenetiaInfoSheetEnabled() && section.isOwnedMagazine ->
                    MagazineInfoDialog.create(section).show(activity.supportFragmentManager, "Magazine Info")
                else -> FastSectionSwitcher(activity, section, parentSection, subsections, onSubsectionSelected).show()
            }
        }
    }
}
