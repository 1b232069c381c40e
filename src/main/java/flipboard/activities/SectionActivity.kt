/*
 * Shows one feed section in its own screen. onCreate reads the section from the intent extras. It
 * shows the section at once when its metadata is present or it is local; otherwise it starts a
 * feed update and waits for a fetch-ended or metadata-processed event. initializeSection may open
 * a preselected item and finish instead. Otherwise showSection builds a TopicSpaceController or a
 * SectionView, and the later lifecycle callbacks forward active state, background marking, saved
 * state and destruction to it. One disposable list is reset on each showSection and the other is
 * kept until onDestroy.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import observers.EmptyConsumer
import rx.bindToActivity as bindTo
import app.consent.ConsentManager
import flipboard.core.R
import flipboard.gui.bindActivityView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.service.SectionRemoveRequest
import flipboard.service.UserData
import flipboard.service.UserRequestB
import flipboard.space.TopicSpaceController
import io.reactivex.rxjava3.disposables.Disposable
import app.feed.ValidItem
import ads.reporting.ReturnToTopListener
import text.applySchedulers
import app.prefs.ViewUtils

class SectionActivity : SectionInjectBase() {
    /**
     * It is obtained through ViewModelProvider, so navFrom and hasOpenedItem survive activity
     * recreation; createViewModel returns this same instance.
     */
    private val sectionViewModel: BranchInviteDialog by lazy { ViewModelProvider(this).get(BranchInviteDialog::class.java) }
    /**
     * It is assigned in onCreate before super.onCreate, but not when the activity is already
     * finishing, which is why onDestroy checks isInitialized.
     */
    private lateinit var section: Section
    @get:JvmName("getSectionMainView")
    private val contentView: ViewGroup by bindActivityView(R.id.section_main)
    private val loadingView: ProgressBar by bindActivityView(R.id.section_main_loading)
    /**
     * These are disposed only in onDestroy.
     */
    private val destroySubscriptions = mutableListOf<Disposable>()
    /**
     * These are disposed and cleared at the start of every showSection call.
     */
    private val subscriptions = mutableListOf<Disposable>()
    /**
     * It is set when onResume finds no presenter; showSection then activates the new presenter at
     * once and clears the flag, and onPause also clears it.
     */
    private var pendingResume = false
    private var presenter: ReturnToTopListener? = null
    private var openItem: FeedItem? = null
    /**
     * It is set in onStop so the next onStart can tell the presenter the screen returned from the
     * background.
     */
    private var stoppedByUser = false
    private var mockHomeCarousel = false

    /**
     * It swaps the loading spinner for the presenter's view and restores any saved presenter
     * state.
     */
    private fun showSection(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
        // This also ends the section event subscription made in onCreate, so a later FetchEnded or
        // MetadataProcessed event does not build a second presenter.
        subscriptions.forEach(Disposable::dispose)
        subscriptions.clear()

        val navFromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        // The source section is looked up only when its id extra is present, and the source item
        // is looked up only inside a section that was found; otherwise both stay null.
        val navFromSection = if (navFromSectionId != null)
            FlipboardManager.instance.user.getSectionByRemoteId(navFromSectionId)
        else
            null
        val navFromItemId = intent.getStringExtra("extra_nav_from_item_id")
        val navFromItem = if (navFromSection != null)
            navFromSection.findItemById(navFromItemId)
        else
            null

        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val shouldOpenSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        // Any one of the three conditions is enough to treat the launch as coming from another
        // app.
        val launchedFromBrazeForeground = openedExternally || launchedFromSamsung || !launchedByApp
        val manager = FlipboardManager.instance

        val view: View
        if (manager.isPhoneMode || section.isTopicSpace) {
            // It forces the local night mode whenever the section is dark-themed or has its own
            // theme color.
            if (section.isDarkTheme || section.themeColor != null) {
                delegate.localNightMode = 2
            }
            val controller = TopicSpaceController(
                    this,
                    sectionViewModel,
                    section,
                    navFrom,
                    navFromSection,
                    navFromItem,
                    launchedFromBrazeForeground,
                    mockHomeCarousel,
                    shouldOpenSocialCard,
                    resources.getDimensionPixelSize(R.dimen.spacing_32),
                    true
            )
            view = controller.getTopicSpaceView()
            presenter = controller
        } else {
            // Flip-to-refresh is off for offline sessions, and the follow button is off for local
            // sections.
            val presenter = SectionView(
                    originalNavFrom = navFrom,
                    navFromSection = navFromSection,
                    navFromItem = navFromItem,
                    showToolbar = true,
                    section = section,
                    enableFlipToRefresh = !manager.user.isOfflineSession,
                    followButtonEnabled = !section.isLocal,
                    launchedFromOtherApp = launchedFromBrazeForeground,
                    suppressMagazineCover = false,
                    inHomeCarousel = mockHomeCarousel,
                    openSocialCard = shouldOpenSocialCard,
                    active = true,
                    activity = this
            )
            // Only the SectionView path registers a flip view.
            setFlipView(presenter.flipView)
            view = presenter.containerView
            this.presenter = presenter
        }
        // The view goes into section_main_container, not into contentView, from which the spinner
        // was just removed.
        findViewById<ViewGroup>(R.id.section_main_container).addView(view)
        // The bundle was stored under "section_presenter" by onSaveInstanceState; it is null on a
        // fresh start or when nothing was saved.
        presenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))
        if (pendingResume) {
            pendingResume = false
            presenter?.onActiveChanged(true, true)
        }
    }

    private fun isSingleUrlSection(): Boolean {
        return section.remoteId.startsWith("singleurl")
    }

    private fun initializeSection(savedInstanceState: Bundle?) {
        // The invite dialog appears only when the navFrom extra was exactly "branch_deep_link".
        if (sectionViewModel.navFrom == "branch_deep_link") {
            sectionViewModel.showBranchInviteDialog(this)
        }

        // Only single-url sections preselect, and only their first item when that item is flagged
        // as preselected; an empty item list gives null.
        val preselectItem = if (isSingleUrlSection()) {
            section.items.firstOrNull()?.let { it.takeIf { item -> item.preselected } }?.toValidItem()
        } else {
            null
        }
        if (preselectItem != null) {
            // If the item opens, the activity finishes with no transition, so the user lands on
            // the item directly. If an item was already opened by this view model, the section is
            // shown instead.
            if (openPreselectedItem(preselectItem, true)) {
                overridePendingTransition(0, 0) // Skip section transition
                finish()
                return
            }
        }
        showSection(section, sectionViewModel.navFrom, savedInstanceState)
        // The item from extra_item_id_to_open is opened after the section is shown, as a
        // non-preselected item, and only if no item was opened before.
        openItem?.let {
            val item = it.toValidItem()
            if (item != null) {
                openPreselectedItem(item, false)
            }
        }
    }

    private fun openPreselectedItem(item: ValidItem<FeedItem>, wasPreselected: Boolean): Boolean {
        // The guard sits on the view model, so at most one item is opened per view model lifetime,
        // and a recreated activity does not open it again.
        if (sectionViewModel.hasOpenedItem.not()) {
            sectionViewModel.hasOpenedItem = true
            SectionItemNavigator.openItem(
                    item = item,
                    section = section,
                    activity = this,
                    wasPreselected = wasPreselected,
                    viewToAnimateFrom = null,
                    navFrom = sectionViewModel.navFrom
            )
            return true
        }
        return false
    }

    /**
     * This stays null until showSection creates a presenter.
     */
    override fun getItemsForReport(): List<FeedItem>? = presenter?.feedItems

    override fun getScreenName(): String = "section"

    override fun getSection(): Section = section

    override fun createViewModel(): BranchInviteDialog = sectionViewModel

    companion object {
        /**
         * The optional ids are stored as they are, so a null argument reads back as a null extra.
         */
        fun createIntent(
                context: Context,
                sectionId: String,
                navFrom: String,
                navFromSectionId: String?,
                navFromItemId: String?,
                itemIdToOpen: String?,
                closeOtherSections: Boolean
        ): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("extra_item_id_to_open", itemIdToOpen)
            intent.putExtra("should_finish_other_section_activities", closeOtherSections)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A finishing activity still calls super.onCreate, but without state and without resolving
        // the section.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }
        val intent = intent
        val fromUsage = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // A missing section id throws here.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        section = FlipboardManager.instance.user.getSectionById(sectionId)
        // A null or unknown item id leaves openItem null.
        openItem = section.findItemById(intent.getStringExtra("extra_item_id_to_open"))

        super.onCreate(savedInstanceState)
        // Mocking the home carousel needs both the intent flag and FlipboardManager permission.
        mockHomeCarousel = intent.getBooleanExtra("mock_home_carousel", false) &&
                FlipboardManager.instance.canMockHomeCarousel

        sectionViewModel.navFrom = fromUsage
        setContentView(R.layout.section_main)
        loadingView.indeterminateDrawable.also { drawable ->
            ViewUtils.setTint(drawable, ViewUtils.getColor(this, R.color.brand_red))
        }

        // The overflow menu attachment lasts until onDestroy.
        destroySubscriptions += ItemOverflowMenu.attach(this, contentView)

        // With metadata or a local section the section is shown now; otherwise it is shown on the
        // first fetch or metadata event.
        if (section.meta != null || section.isLocal) {
            initializeSection(savedInstanceState)
        } else {
            // Show the section once it has been loaded or updated.
            subscriptions += section.eventBus.events()
                    .applySchedulers()
                    .doOnNext { event ->
                        if (event is Section.Event.FetchEnded || event is Section.Event.MetadataProcessed) {
                            initializeSection(savedInstanceState)
                        }
                    }
                    .bindTo(this)
                    .subscribeWith(EmptyConsumer())
            // The event subscription is registered before this update starts, so its FetchEnded
            // event is not missed.
            FeedUpdater.updateFeed(section, false, section.isTopicSpace, isSingleUrlSection())
        }
        // Any UserRequestB event, or a SectionRemoveRequest for this section's id, closes the activity.
        UserData.eventBus.events()
                .filter { serviceEvent -> serviceEvent is UserRequestB || (serviceEvent is SectionRemoveRequest && serviceEvent.section.remoteId == sectionId) }
                .bindTo(this)
                .applySchedulers()
                .doOnNext { finish() }
                .subscribe()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter state is saved only when isAtTop is false. At the top, or with no
        // presenter, nothing is saved and the presenter later gets a null bundle.
        presenter?.savedState?.let { presenterState ->
            if (presenter?.isAtTop != false) {
                return@let
            }
            outState.putBundle("section_presenter", presenterState)
        }
    }

    override fun onStart() {
        super.onStart()
        // After a 300 ms delay, every other SectionActivity instance is finished and this one is
        // kept.
        if (ViewUtils.getBooleanExtra(intent, "should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayedFunction(300L) {
                FlipboardActivity.forEachOfType(SectionActivity::class.java) { otherActivity ->
                    if (otherActivity !== this) {
                        otherActivity.finish()
                    }
                }
            }
        }
        // This is skipped on the first start and runs on every later start that follows an onStop.
        if (stoppedByUser) {
            presenter?.markBackground()
            stoppedByUser = false
        }
    }

    override fun onStop() {
        stoppedByUser = true
        super.onStop()
    }

    override fun onDestroy() {
        destroySubscriptions.forEach(Disposable::dispose)
        destroySubscriptions.clear()
        // This clears the section's listener.
        if (::section.isInitialized) section.setSectionListener(null)
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The section is marked read with a null item.
        FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        pendingResume = false
        // It deactivates the presenter and drops any resume still waiting for one.
        presenter?.onActiveChanged(false, true)
    }

    override fun onResume() {
        super.onResume()
        // When no presenter exists yet, the resume is remembered for showSection.
        presenter?.onActiveChanged(true, true)
                ?: run { pendingResume = true }
        // Posting queues the consent check on the view, so it runs after onResume returns.
        contentView.post { ConsentManager.tryRetrieveConsentStatus(this) }
    }

    override fun onSearchRequested(): Boolean {
        // Returning true marks the search request as handled, after opening the search screen with
        // no initial argument.
        SearchPhoneActivity.start(this, null)
        return true
    }
}
