/*
 * Builds the home carousel screen: it inflates the layout, attaches a HomeCarouselAdapter to a
 * paging view, and moves the pager to a target page once home sections load. Home sections load on
 * an IO thread through loadSectionsAndSelect and are handed to the adapter on the main thread. The
 * same load runs again on every sections-bus Changed event. When a topic is picked, the code
 * either creates a board or wraps an existing section, then adds it to home and records it in
 * pendingNewSection. The next Changed event consumes that record through applyPendingScroll. The
 * host activity must forward onSaveInstanceState, onActivityResult, onBackPressed and
 * runPendingLoginAction, because saved-state restore, login retry and board-creation results
 * depend on those calls.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import common.AccountHelper
import common.UsageHelper
import ads2.UserCommSeenStore
import ads2.UserCommsManager
import customfeed.CustomFeedPresenter
import dialogs.DialogBuilder
import dialogs.ProgressDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CustomizeBoardDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.BoardCustomizePresenter as PersonalizeBoardDialog
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.ItemOverflowMenu
import flipboard.io.FlipboardIo
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.TopicInfo
import flipboard.service.ConfigLoader
import flipboard.service.ConfigStateException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSyncRequest
import flipboard.service.ServiceRequestQueue
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import ads.reporting.FavoritesFullAlert
import ads.reporting.MagazineHelper
import rx.LifecycleBinder
import observers.EmptyConsumer as ObserverAdapter
import app.settings.FeatureSettingsFragment
import text.FeatureFlags
import text.StringUtils
import app.prefs.ViewUtils as ThemeUtils
import time.DateFormatter
import ads.reporting.UsageEventFactory

/**
 * A sub-tab controller that displays the Home carousel.
 */
class HomeCarouselController(
    private val hostActivity: FlipboardActivity,
    model: HomeCarouselActivity.HomeCarouselState,
    savedInstanceState: Bundle?
) : SubTabController {

    /**
     * Inflated with a null parent, which is why the inflate lint warning is suppressed here; init
     * later exposes it through contentView.
     */
    @SuppressLint("InflateParams")
    private val rootView: View
    /**
     * currentSection, currentSectionId and onPendingSectionScrolled take their page from this
     * pager's current item, while presenter lookups use carouselAdapter.currentPosition.
     */
    private val viewPager: HomeCarouselViewPager
    /**
     * Swapped in z-order with viewPager by the adapter's full-screen callback, so the header sits
     * in front except while a page is full screen.
     */
    private val headerWrapper: View
    /**
     * Handed to the adapter, used as the anchor for the search tooltip and read for the
     * topic-added home tip on every page change.
     */
    private val titleSlider: SlidingTitleLayout
    /**
     * Assigned rootView at the very end of init and returned by view.
     */
    private val contentView: View
    private val carouselAdapter: HomeCarouselAdapter
    /**
     * Faded and hidden by onScrollPositionChanged as the current page scrolls.
     */
    private val editHomeButton: View

    /**
     * Stays false until the first successful loadSectionsAndSelect; until then onPageSelected
     * writes nothing to the model and updateSearchTooltip only defers.
     */
    private var sectionsLoaded = false

    /**
     * Toggled by openSubTab and refresh so that the enter event and adapter activation run once
     * per transition, not on repeated calls.
     */
    private var isVisibleToUser = false

    /**
     * Set on every Paused event of the host activity; the next Resumed event reactivates the
     * current presenter and clears it.
     */
    private var isPagerBusy = false

    /**
     * Written by addSectionSucceeded and cleared by applyPendingScroll, which runs after the next
     * sections Changed event.
     */
    private var pendingNewSection: NewlyAddedSection? = null
    /**
     * Set by onCreateAccountContinue; cleared after a failed login or after runPendingLoginAction
     * runs it.
     */
    private var pendingLoginCallback: (() -> Unit)? = null
    /**
     * Remembers a tooltip request made before sections loaded; the Changed handler replays it.
     */
    private var shouldShowTooltip = false

    init {
        val layoutInflater = LayoutInflater.from(hostActivity)
        rootView = layoutInflater.inflate(R.layout.home_carousel, null)
        viewPager = rootView.findViewById(R.id.home_carousel_viewpager)
        headerWrapper = rootView.findViewById(R.id.home_carousel_header_wrapper)
        titleSlider = rootView.findViewById(R.id.home_carousel_title_slider)
        editHomeButton = rootView.findViewById(R.id.home_carousel_header_edit_home)
        var initialPagePresenterBundle: Pair<Int, Bundle>? = null
        var restoredSectionId: String? = null

        // Only restore the saved state if it is recent enough
        if (savedInstanceState != null) {
            // onSaveInstanceState writes this timestamp with the same elapsedRealtime clock, and
            // an absent key reads as 0.
            val savedTimestamp = savedInstanceState.getLong("saved_section_id_timestamp")
            val now = SystemClock.elapsedRealtime()
            val validAge = DateFormatter.secondsToMillis(ConfigLoader.getConfig().maxStateRestoreAgeSeconds)
            // Example: saved at 1,000,000 ms and read at 1,200,000 ms gives an age of 200,000 ms,
            // so the state is restored only if validAge is larger than that.
            if ((now - savedTimestamp) < validAge) {
                restoredSectionId = savedInstanceState.getString("saved_section_id")
                // get the saved bundle for the current page
                val presenterBundle = savedInstanceState.getBundle("section_presenter")
                if (presenterBundle != null) {
                    // save page number
                    val presenterPage = savedInstanceState.getInt("section_presenter_page")
                    // The page index is paired with the bundle so that the adapter can tie the
                    // saved presenter state to the page it came from.
                    initialPagePresenterBundle = Pair(presenterPage, presenterBundle)
                }
            }
        }
        // A one-element array lets the lambda below change the flag; true means the header is
        // currently in front.
        val hasHeaderPosition = booleanArrayOf(true)
        // The adapter reports back through three callbacks: scroll progress for the edit button,
        // topic picks for onTopicSelected, and full-screen changes that reorder the header and
        // pager.
        carouselAdapter = HomeCarouselAdapter(hostActivity, model, viewPager, titleSlider, ::onScrollPositionChanged, { topicInfo ->
            onTopicSelected(topicInfo)
        }, { isInFullScreenMode ->
            if (!isInFullScreenMode && !hasHeaderPosition[0]) {
                headerWrapper.bringToFront()
                hasHeaderPosition[0] = true
            } else if (isInFullScreenMode && hasHeaderPosition[0]) {
                viewPager.bringToFront()
                hasHeaderPosition[0] = false
            }
        })
        // Handed over before setAdapter attaches the adapter to the pager.
        carouselAdapter.setPendingRestoreState(initialPagePresenterBundle)
        viewPager.setAdapter(carouselAdapter)
        // The gap between pages is the item_space dimension, painted with the theme's default
        // background colour.
        viewPager.setPageMargin(hostActivity.getResources().getDimensionPixelOffset(R.dimen.item_space))
        viewPager.setPageMarginDrawable(
            ColorDrawable(
                ThemeUtils.getColorFromAttr(
                    hostActivity,
                    R.attr.backgroundDefault
                )
            )
        )
        editHomeButton.setOnClickListener { view ->
            onEditHomeClicked(view)
        }
        // Posted so that it runs on a later main-thread pass, after init has finished wiring the
        // adapter and listeners.
        rootView.post {
            val currentTab: String? = model.getTargetSubTabId()
            // A "section" target selects the model's section, "create_board" opens the create
            // page, and anything else selects the restored section or falls back to the cover
            // stories section.
            if ("section" == currentTab) {
                loadSectionsAndSelect(model.getTargetSectionId(), null)
            } else if ("create_board" == currentTab) {
                // The pager is moved before loading, so in loadSectionsAndSelect wasOnCreate is
                // true and the create page is selected again after setSections.
                viewPager.setCurrentItem(carouselAdapter.createBoardIndex, false)
                loadSectionsAndSelect(null, null)
            } else {
                loadSectionsAndSelect(
                    if (restoredSectionId != null) restoredSectionId else "auth/flipboard/coverstories",
                    null
                )
            }
        }

        ItemOverflowMenu.attach(hostActivity, rootView)
        // The subscription is tied to the host activity's lifecycle. Each Changed event reloads
        // sections with no target, which keeps the current section, and then runs the pending
        // scroll and any deferred tooltip.
        LifecycleBinder.bindTo(FlipboardIo.sectionsBus.events(), hostActivity).subscribe { event ->
            if (event is FlipboardIo.SectionsEvent.Changed) {
                loadSectionsAndSelect(null) {
                    applyPendingScroll()
                    if (shouldShowTooltip) {
                        updateSearchTooltip()
                    }
                }
            }
        }
        val now = SystemClock.elapsedRealtime()
        // 1000 * 60 * 15 = 900,000 ms. Because lastRefreshTime starts at 0 and is shared by every
        // instance, a logged-in user's first controller refreshes once uptime passes 15 minutes,
        // and later controllers refresh only when 15 minutes have passed since then.
        if (now - lastRefreshTime > 1000 * 60 * 15 && FlipboardManager.instance.user.isLoggedIn()) {
            FlipboardIo.homeSections.refresh()
            lastRefreshTime = now
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the pager's initial page; used to deactivate the page being
            // left.
            private var lastPage = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // no-op
            }

            override fun onPageScrollStateChanged(state: Int) {
                // no-op
            }

            override fun onPageSelected(position: Int) {
                // The old presenter is deactivated, and the new one is activated only if the
                // activity is visible.
                if (lastPage != position) {
                    carouselAdapter.getPresenterAt(lastPage)?.onActiveChanged(false, false)
                    carouselAdapter.getPresenterAt(position)?.onActiveChanged(hostActivity.isActivityVisible(), false)
                    lastPage = position
                    // The create-board page is told it is shown each time it is selected.
                    if (position == carouselAdapter.createBoardIndex) {
                        carouselAdapter.currentCarouselPage?.onShown()
                    }
                    // Page changes before the first load do not overwrite the target the model
                    // holds, which the posted initial load still needs.
                    if (sectionsLoaded) {
                        if (position == carouselAdapter.createBoardIndex) {
                            model.setTargetSubTabId("create_board")
                            model.setTargetSectionId(null)
                        } else {
                            model.setTargetSubTabId("section")
                            model.setTargetSectionId(
                                if (position == 0) null else carouselAdapter.getSectionAt(position)?.remoteId)
                        }
                    }
                    // Runs on every real page change, with the currently selected title.
                    UserCommsManager.showTopicAddedHomeTip(hostActivity, titleSlider.getCurrentSelected())
                }
            }
        })
        // Only events of this controller's host activity pass the filter.
        val activityEvents = FeatureFlags.activityEvents()
            .filter { event -> event.activity === hostActivity }
            .doOnNext { event ->
                when (event) {
                    is FeatureFlags.ActivityEvent.Resumed -> {
                        // The adapter's pending update is applied on every resume, whether or not
                        // a pause was seen.
                        carouselAdapter.applyPendingUpdate()
                        if (isPagerBusy) {
                            carouselAdapter.getPresenterAt(
                                carouselAdapter.currentPosition
                            )?.onActiveChanged(true, true)
                            isPagerBusy = false
                        }
                    }
                    is FeatureFlags.ActivityEvent.Paused -> isPagerBusy = true
                }
            }
        // Subscribing with no handler is enough because all the work happens in doOnNext; the
        // binder ties the stream to the activity's lifecycle.
        LifecycleBinder.bindTo(activityEvents, hostActivity).subscribe()
        contentView = rootView
    }

    /**
     * Follows one of three paths: anonymous users get an account prompt and stop; custom-board
     * entries open custom-feed or magazine creation; any other topic becomes a board on home.
     */
    private fun onTopicSelected(topicInfo: TopicInfo) {
        if (AccountHelper.isAnonymousUser()) {
            // anonymous users must be signed in to do this
            UsageEventFactory.trackPromptShown(
                UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user
            )
            // Continue leads through login and retries this same topic; Not now just closes the
            // dialog.
            val continueAlert = AppDialog.createFromResources(
                hostActivity, R.string.create_account_prompt_title,
                R.string.create_account_prompt_smart_magazines
            )
            continueAlert.setPrimaryAction(
                R.string.continue_button
            ) { onCreateAccountContinue(topicInfo) }
            continueAlert.setSecondaryAction(R.string.not_now_button)
            continueAlert.show()
            return
        }
        if (topicInfo is BoardsRecyclerView.CustomBoardInfo) {
            // The feature setting chooses between the custom feed screen and
            // CreateCustomMagazineActivity. Request code 1338 is the one onActivityResult checks
            // for.
            val shouldOpenSelectTopics = FeatureSettingsFragment.isCustomFeedsEnabled()
            if (shouldOpenSelectTopics) {
                CustomFeedPresenter.open(hostActivity, "home_carousel")
            } else {
                // user wants to create a custom board
                CreateCustomMagazineActivity.start(
                    hostActivity, CreateCustomMagazineActivity.MagazineType.Board, true, "home_carousel",
                    1338,
                    rootTopicId = topicInfo.remoteid
                )
            }
            return
        }
        // The progress dialog is dismissed in doOnTerminate, on success or error.
        val dialog = ProgressDialog()
        dialog.setMessage(R.string.loading)
        dialog.show(hostActivity, "creating_board")
        // For topics, a board is created remotely, its root topic recorded, a sync queued and the
        // creation logged. For other entries, a local Section wraps the existing remote id.
        val addBoard: Observable<Section> = if (topicInfo.isTopic) {
            FlipboardManager.instance.configProvider.apiService
                .createBoardWithRootTopic(
                    topicInfo.title,
                    topicInfo.remoteid, listOf(topicInfo.remoteid)
                )
                .map { boardsResponse ->
                    Section(
                        boardsResponse.results.first()
                    )
                }
                .doOnNext { section ->
                    section.meta.rootTopic = topicInfo.remoteid
                    ServiceRequestQueue.enqueue(
                        SectionSyncRequest(FlipboardManager.instance.user, section.remoteId)
                    )
                    MagazineHelper.logBoardCreated("topical_board", 1, "home_carousel", section.title)
                }
                .doOnError {
                    MagazineHelper.logBoardCreated("topical_board", 0, "home_carousel")
                }
        } else {
            Observable.just(
                Section(
                    topicInfo.remoteid, "board",
                    topicInfo.title, topicInfo.service, null, false
                )
            )
        }
        // Work runs on an IO thread. After logging the exit event, the code follows the root topic
        // if needed and then chains FlipboardIo.addToHome, so the outer stream waits for the add
        // to finish.
        val subscription = StringUtils.subscribeOnIo(addBoard)
            .flatMap { section: Section ->
                UsageHelper.create(UsageEvent.EventAction.exit)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
                // topicSection stays null when the section has no root topic or the user has no
                // section with that id, and then nothing is followed.
                var topicSection: Section? = null
                val rootTopic = section.meta.rootTopic
                if (rootTopic != null) {
                    topicSection = FlipboardManager.instance.user.getSectionByRemoteId(rootTopic)
                }
                // Follow the topic if it wasn't already
                if (topicSection != null && !topicSection.isFollowed()) {
                    FlipboardManager.instance.user.addAndSubscribeSection(
                        topicSection, true, true, "find_your_passion",
                        null, null
                    )
                }
                // Add the section to the carousel.
                FlipboardIo.addToHome(section, "board_creation")
                    .doOnNext {
                        this.addSectionSucceeded(
                            section,
                            topicInfo
                        )
                    }
                    .doOnError {
                        this.addSectionFailed(
                            section,
                            topicInfo
                        )
                    }
            }
        // Results are observed on the main thread. A ConfigStateException shows the favorites-full
        // alert, whose action retries this topic; any other error shows a generic try-later
        // dialog.
        StringUtils.observeOnMain(subscription)
            .doOnTerminate { dialog.dismiss() }
            .doOnError { throwable: Throwable ->
                if (throwable is ConfigStateException) {
                    FavoritesFullAlert.show(
                        hostActivity, topicInfo.title
                    ) { onTopicSelected(topicInfo) }
                    return@doOnError
                }
                val errorDialog = DialogBuilder()
                errorDialog
                    .setTitle(R.string.compose_upload_failed_title)
                errorDialog
                    .setMessage(R.string.please_try_again_later)
                errorDialog.show(hostActivity, "error_creating_board")
                throwable.printStackTrace()
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Records acceptance of the prompt and opens login with request code 1337.
     */
    private fun onCreateAccountContinue(topicInfo: TopicInfo) {
        UsageEventFactory.trackPromptAccepted(
            UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user
        )
        // retry the selection once the user has logged in
        pendingLoginCallback = { onTopicSelected(topicInfo) }
        AccountLoginActivity.startForResult(
            hostActivity, "boards",
            inFirstLaunch = false,
            requestCode = 1337
        ) { loginResult ->
            if (!loginResult.isSuccessful) {
                // An unsuccessful login drops the retry so that a later runPendingLoginAction does
                // nothing.
                pendingLoginCallback = null
            }
        }
    }

    /**
     * canPersonalize is true only for a topic whose customizationType is not "none"; a topic with
     * "none", or any non-topic, gives false.
     */
    private fun addSectionSucceeded(section: Section, topicInfo: TopicInfo) {
        pendingNewSection = NewlyAddedSection(
            section.remoteId,
            topicInfo.isTopic && topicInfo.customizationType != "none"
        )
        MagazineHelper.logSectionAction(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
    }

    private fun addSectionFailed(section: Section, topicInfo: TopicInfo) {
        MagazineHelper.logSectionAction(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
    }

    /**
     * Loads home sections and then chooses a page in priority order: the given target, the create
     * page if the user was on it, then the previously shown section if it is still listed. Finally
     * it invokes the callback.
     */
    private fun loadSectionsAndSelect(targetSectionId: String? = null, newSectionCallback: (() -> Unit)? = null) {
        StringUtils.observeOnMain(StringUtils.subscribeOnIo(FlipboardIo.loadHomeSections()))
            .doOnNext { (sections) ->
                val wasOnCreate = carouselAdapter.currentPosition ==
                        carouselAdapter.createBoardIndex
                val previousSection = carouselAdapter.getSectionAt(carouselAdapter.currentPosition)
                carouselAdapter.setSections(sections)
                sectionsLoaded = true
                if (targetSectionId != null) {
                    // Scroll to the requested section if it is in the list
                    val targetIndex: Int = carouselAdapter.indexOfSection(targetSectionId)
                    if (targetIndex != -2) {
                        viewPager.setCurrentItem(targetIndex, false)
                    }
                } else if (wasOnCreate) {
                    viewPager.setCurrentItem(carouselAdapter.createBoardIndex, false)
                } else if (previousSection != null) {
                    val newCurrent: Int = carouselAdapter.indexOfSection(previousSection.remoteId, false)
                    // previous section may get removed from the list, only scroll to it if it is still in list
                    if (newCurrent in 0..<sections.size) {
                        viewPager.setCurrentItem(newCurrent, false)
                    }
                }
                // Runs after the selection above, so the callback's own page moves take effect
                // last.
                newSectionCallback?.invoke()
            }
            .doOnError { it.printStackTrace() }
            .subscribe(ObserverAdapter())
    }

    /**
     * Called when the smooth scroll to a newly added section ends. Personalizable boards open the
     * customize dialog; otherwise pending section edits are sent in the background.
     */
    private fun onPendingSectionScrolled(shouldReorder: Boolean) {
        val currentSection = carouselAdapter.getSectionAt(viewPager.getCurrentItem())
        if (shouldReorder && currentSection != null) {
            currentSection.needsPersonalization = true
            PersonalizeBoardDialog.show(
                hostActivity,
                currentSection,
                UsageEvent.MethodEventData.cover,
                "find_your_passion"
            )
        } else if (currentSection != null && currentSection.hasPendingChanges()) {
            StringUtils.subscribeOnIo(
                FlipboardManager.instance.configProvider.updateSectionMetadata(currentSection)
            ).subscribe(ObserverAdapter())
        }
    }

    /**
     * Example: a position of 0.5 gives alpha 0.5. From 0.8 upward the clamp holds alpha at 0.2,
     * and the button is hidden.
     */
    private fun onScrollPositionChanged(scrollPosition: Float) {
        editHomeButton.setAlpha(
            1 - StringUtils.clamp(
                scrollPosition,
                0f, 0.8f
            )
        )
        editHomeButton.setVisibility(if (scrollPosition >= 0.8f) View.INVISIBLE else View.VISIBLE)
    }

    /**
     * Logs an edit_home tap event before opening the board customization dialog.
     */
    private fun onEditHomeClicked(view: View?) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general
        )
        event.set(UsageEvent.CommonEventData.type, "edit_home")
        event.submit()
        CustomizeBoardDialog(hostActivity, UsageEvent.MethodEventData.home_carousel).show()
    }

    /**
     * Does nothing unless a section was just added.
     */
    private fun applyPendingScroll() {
        if (pendingNewSection == null) {
            return
        }
        val sectionId: String = pendingNewSection!!.remoteId
        val shouldReorder = pendingNewSection!!.canPersonalize
        // Cleared before scrolling so that a later Changed event does not scroll to the same
        // section again.
        pendingNewSection = null
        // Jumps to the create page first, so the smooth scroll to the new section starts from
        // there; the duration argument is 1500.
        viewPager.setCurrentItem(carouselAdapter.createBoardIndex, false)
        val targetIndex: Int = carouselAdapter.indexOfSection(sectionId)
        viewPager.smoothScrollToPage(targetIndex, 1500, onScrolled = { onPendingSectionScrolled(shouldReorder) })
    }

    /**
     * Once sections have loaded, the tooltip is shown only when home has no sections, anchored on
     * the create-board title. Before loading, the request is saved for the Changed handler.
     */
    fun updateSearchTooltip() {
        if (sectionsLoaded) {
            shouldShowTooltip = false
            if (FlipboardIo.homeSections.size() == 0) {
                UserCommsManager.showTooltip(
                    hostActivity,
                    "search_more_topics_tooltip",
                    titleSlider.getTitleView(carouselAdapter.createBoardIndex),
                    onShown = {
                        markSearchTooltipShown()
                    }
                )
            }
            return
        }
        // show it once the sections have been loaded
        shouldShowTooltip = true
    }

    private fun markSearchTooltipShown() {
        UserCommSeenStore.setSeen("search_more_topics_tooltip", true)
    }

    override val view: View get() {
        return contentView
    }

    fun getCarouselAdapter(): HomeCarouselAdapter {
        return carouselAdapter
    }

    /**
     * Uses the pager's current item; null when that page has no section, for example page 0 or the
     * create page.
     */
    val currentSectionId: String?
        get() = carouselAdapter.getSectionAt(viewPager.getCurrentItem())?.remoteId

    val currentSection: Section?
        get() = carouselAdapter.getSectionAt(viewPager.getCurrentItem())

    /**
     * Returns an empty list when the adapter has no current feed items.
     */
    fun getFeedItems(): List<FeedItem> {
        return carouselAdapter.getCurrentFeedItems().orEmpty()
    }

    /**
     * targetSubTabId is not used. The enter event carries navFrom as its source and is logged only
     * when the carousel was inactive.
     */
    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        if (!isVisibleToUser) {
            isVisibleToUser = true
            val bundle = Bundle()
            bundle.putString("source", navFrom)
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", bundle)
            carouselAdapter.setActive(true)
        }
    }

    /**
     * Deactivates the adapter, and only if openSubTab had activated it.
     */
    override fun refresh() {
        if (isVisibleToUser) {
            isVisibleToUser = false
            carouselAdapter.setActive(false)
        }
    }

    /**
     * Returns true when the back press was handled: either the current presenter scrolled back to
     * the top of its feed, or the pager returned to page 0. Returns false on page 0 when no
     * presenter could handle it.
     */
    fun onBackPressed(): Boolean {
        // first check if current frame presenter can intercept the back action
        val sectionFrame = carouselAdapter.getPresenterAt(
            carouselAdapter.currentPosition
        )
        if (sectionFrame != null) {
            if (sectionFrame.isAtCover()) {
                // frame cannot handle back action
            } else {
                sectionFrame.returnToTopOfFeed()
                return true
            }
        }

        // otherwise go back to the first page
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return true
        } else {
            return false
        }
    }

    /**
     * Runs at most once per stored callback, because the field is cleared after every call.
     */
    fun runPendingLoginAction() {
        if (pendingLoginCallback != null) {
            pendingLoginCallback!!.invoke()
        }
        pendingLoginCallback = null
    }

    /**
     * The section id and an elapsedRealtime timestamp are always written; init restores them only
     * while they are younger than the configured maximum age.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val section = currentSection
        outState.putString("saved_section_id", section?.remoteId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())

        // also save the state of the current page presenter unless it is at its cover
        val currentItem = carouselAdapter.currentPosition
        val currentPage = carouselAdapter.getPresenterAt(currentItem)
        // Presenter state is saved only when the presenter is away from its cover; init pairs it
        // with this page index.
        if (currentPage != null && !currentPage.isAtCover()) {
            outState.putBundle("section_presenter", currentPage.savedState)
            outState.putInt("section_presenter_page", currentItem)
        }
    }

    /**
     * Handles only request code 1338, which onTopicSelected uses to launch
     * CreateCustomMagazineActivity, and only for an OK result with data.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338
            && resultCode == Activity.RESULT_OK
            && data != null
        ) {
            // requireNotNull throws IllegalArgumentException if the result has no magazine_id.
            val magazineId =
                requireNotNull(data.getStringExtra("magazine_id"))
            val isAddToHome =
                data.getBooleanExtra("add_to_home", false)
            val isFromGrouping =
                data.getBooleanExtra("magazine_was_group", false)
            // When the new magazine was added to home, the pager jumps to the create page and then
            // smooth-scrolls to it.
            if (isAddToHome) {
                viewPager.setCurrentItem(carouselAdapter.createBoardIndex, false)
                viewPager.smoothScrollToPage(
                    carouselAdapter.indexOfSection(magazineId), 1500
                )
            }
            // When the magazine came from grouping, it is opened if the user's magazines already
            // contain it.
            if (isFromGrouping) {
                val sectionList: List<Magazine> =
                    FlipboardManager.instance.user.magazines
                val createdSection =
                    sectionList.firstOrNull { magazine -> magazine.remoteid == magazineId }
                if (createdSection != null) {
                    MagazineHelper.openMagazine(createdSection, hostActivity, null, "magazine_create")
                }
            }
        }
    }

    /** Data class to keep track of pending section scroll actions.  */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    companion object {
        /**
         * Time of the last home sections refresh, shared across instances.
         */
        private var lastRefreshTime: Long = 0
    }
}
