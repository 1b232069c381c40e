/*
 * Hosts the home screen: it builds launch intents that encode a target page, sub-tab and section
 * as extras, and on creation turns those extras into state held by a ViewModel. On a first launch
 * it sends the user to a briefing or welcome screen and finishes before any UI is built. Otherwise
 * it creates the carousel controller and then the bottom-navigation controller, which owns the
 * root view, handles back presses and later page jumps from onNewIntent. Each resume it schedules
 * at most one prompt or tip through a priority chain, and it forwards saved state and activity
 * results to the carousel controller.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import ads2.ActivityNavigator
import ads2.BriefingLauncher
import ads2.LocalTopicLocationManager
import ads2.SectionSettings
import ads2.UserCommSeenStore
import ads2.UserCommsManager
import app.consent.ConsentManager
import flipboard.abtest.SearchTopicsOverride
import flipboard.activities.FlipboardActivity
import flipboard.activities.ReaderStateViewModel
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselController
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.service.SocialAccountHelper
import flipboard.util.Logger
import helpers.PushPermissionLauncher
import app.prefs.ViewUtils
import app.di.LocaleOverrideManager as Locales
import privacy.PrivacyPolicyManager
import observers.EmptyConsumer
import reactive.bind
import app.settings.SettingsFragment
import toc.TocView
import ads.reporting.UsageEventFactory

/**
 * The home activity.
 * It shows the main content, handled by [flipboard.gui.HomeCarouselController] class, and the bottom navigation bar.
 */
class HomeCarouselActivity : FlipboardActivity() {

    /**
     * Read from the intent in onCreate; showPendingEdu uses it to suppress every prompt after the
     * consent check.
     */
    private var fromFirstLaunch = false
    /**
     * True only when the nav-from extra equals "startup"; when false, showPendingEdu skips every
     * prompt after the consent check.
     */
    private var fromStartup = false
    /**
     * Created as a field initializer, so it is registered while the activity is constructed,
     * before onCreate runs.
     */
    private val pushPermissionRequest = PushPermissionLauncher.registerForPermission(this)

    /**
     * Lazy so the provider is only created on first access in onCreate, once the activity is
     * attached; the ViewModel outlives configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(HomeCarouselState::class.java) }
    private lateinit var bottomNavUiPresenter: BottomNavController
    private lateinit var homeCarouselPresenter: HomeCarouselController

    /**
     * Describes where the home screen should land; buildIntent translates each subclass into
     * extras.
     */
    sealed class Action {
        class TabAction(val subTabId: String?) : Action()
        class SubTabAction(val subTabId: String?) : Action()
        open class SectionAction(val sectionId: String) : Action()
        /**
         * Being a SectionAction, it yields the "section" target with its fixed id and falls to
         * page index 0.
         */
        class CoverStoriesAction : SectionAction("auth/flipboard/coverstories")
        class CreateBoardAction : Action()
        class ContentGuideGroupAction(val contentGuideGroupId: String?) : Action()
        class EmptyAction : Action()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String) =
            buildIntent(context, navFrom)

        @JvmStatic
        fun createIntentWithAction(context: Context, navFrom: String, action: Action?) =
            buildIntent(context, navFrom, action = action)

        /**
         * Each apply block adds one group of extras. For example, a SubTabAction("abc") gives
         * target null, sub-tab id "abc" and page index 3; a CreateBoardAction gives target
         * "create_board" and page index 0.
         */
        fun buildIntent(
            context: Context,
            navFrom: String,
            action: Action? = null,
            sectionIdToOpen: String? = null
        ): Intent {
            return Intent(context, HomeCarouselActivity::class.java)
                .putExtra("flipboard_nav_from", navFrom)
                .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP }
                .apply {
                    // The target extra is written even when the result is null, so non-section
                    // actions still carry the key with a null value.
                    putExtra(
                        "extra_home_carousel_target",
                        when (action) {
                            is Action.CreateBoardAction -> "create_board"
                            is Action.SectionAction -> {
                                // Written inside the when branch so the section id travels
                                // alongside the "section" marker.
                                putExtra("extra_home_carousel_target_section_id", action.sectionId)
                                "section"
                            }
                            else -> null
                        }
                    )
                }
                .apply {
                    // Page mapping: TabAction 1, ContentGuideGroupAction 2, SubTabAction 3,
                    // EmptyAction 4, anything else including null 0.
                    val pageIndex = when (action) {
                        is Action.TabAction -> {
                            putExtra("extra_target_sub_tab_id", action.subTabId)
                            1
                        }
                        is Action.SubTabAction -> {
                            putExtra("extra_target_sub_tab_id", action.subTabId)
                            3
                        }
                        is Action.EmptyAction -> 4
                        is Action.ContentGuideGroupAction -> {
                            putExtra("extra_target_sub_tab_id", action.contentGuideGroupId)
                            2
                        }
                        else -> 0
                    }
                    putExtra("extra_target_page_index", pageIndex)
                }
                .apply {
                    // Kept separate from the action; onCreate opens this section on top of the
                    // home screen once the UI is built.
                    if (sectionIdToOpen != null) {
                        putExtra("extra_section_id_to_open", sectionIdToOpen)
                    }
                }
        }
    }

    /**
     * Lives in the ViewModel, so the targets and table-of-contents filters survive recreation of
     * the activity.
     */
    class HomeCarouselState : ReaderStateViewModel(), SectionSettings, TocView.TocModel {
        private var targetSectionId: String? = null
        private var targetSubTabId: String? = null
        private var targetPageIndex: Int = 0
        private var initialized = false

        /**
         * Runs the block at most once per ViewModel instance, so after a configuration change the
         * targets from the original intent are not re-applied over the kept state.
         */
        fun initialize(block: HomeCarouselState.() -> Unit) {
            if (!initialized) {
                initialized = true
                block()
            }
        }

        override var isEnabled: Boolean = false

        var needsRefresh: Boolean = false

        override val sectionViews: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()

        /**
         * Fixed id reported to the section-settings and table-of-contents code for this screen.
         */
        override val selectedSectionId: String = "home_carousel"

        override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()

        override val sectionNames: MutableMap<Section, String> = mutableMapOf()

        override var filterCategory: TocView.FilterCategory = TocView.FilterCategory.ALL

        override var filterText: CharSequence = ""

        override var sortOrder: TocView.SortOrder = TocView.SortOrder.USER_DEFINED

        /** The home's table of contents lets the user drag tiles to reorder the sections. */
        override val canReorder: Boolean = true

        override fun setUnfiltered(unfiltered: Boolean) {}

        fun getTargetSectionId(): String? = targetSectionId
        fun getTargetSubTabId(): String? = targetSubTabId
        fun getTargetPageIndex(): Int = targetPageIndex

        fun setTargetSectionId(id: String?) {
            targetSectionId = id
        }

        fun setTargetSubTabId(id: String?) {
            targetSubTabId = id
        }

        fun setTargetPageIndex(index: Int) {
            targetPageIndex = index
        }
    }

    override fun getStateViewModel(): HomeCarouselState = viewModel
    override fun getItemsForReport(): List<FeedItem>? = bottomNavUiPresenter.getFeedItems()
    override fun getSection(): Section? = bottomNavUiPresenter.getCurrentSection()
    override fun getScreenName(): String? = bottomNavUiPresenter.getCurrentPageTag()

    /**
     * The presenter is uninitialized when onCreate finished early for a first launch, hence the
     * check.
     */
    override fun onDestroy() {
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * Reads the same extras that buildIntent writes and jumps the existing UI to that page;
     * skipped if onCreate exited before building the presenter.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val pageIndex = ViewUtils.getIntExtra(intent, "extra_target_page_index", 0)
        val subTabId = ViewUtils.getStringExtra(intent, "extra_target_sub_tab_id")
        val from = ViewUtils.getStringExtra(intent, "flipboard_nav_from")
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.navigateToPage(pageIndex, subTabId, from)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before any early return, so even the first-launch redirect path carries the flag.
        launchedByFlipboard = true

        val flipboardNavFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        fromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        Logger.main.info("Is from first launch: $fromFirstLaunch")

        fromStartup = flipboardNavFrom == "startup"

        // On first launch no home UI is built: the user goes to a briefing or a welcome screen and
        // this activity finishes.
        if (FlipboardManager.instance.isFirstLaunch) {
            if (FlipboardManager.instance.isBoxer) {
                BriefingLauncher.openBriefing(this, flipboardNavFrom, "briefing_plus_unknown")
            } else {
                SettingsPreferences.getSettingsPrefs().edit()
                    .putBoolean("show_firstlaunch_smartlink_message", true)
                    .apply()

                val welcomeActivityIntent = ActivityNavigator.buildActivityIntent(
                    this,
                    flipboardNavFrom
                )
                // Copies all of this intent's extras so targets requested for home reach the
                // welcome screen.
                welcomeActivityIntent.putExtras(this.intent)
                startActivity(welcomeActivityIntent)
            }
            finish()
            return
        }

        // Only the first creation of the ViewModel records the page index and targets from the
        // intent.
        viewModel.initialize {
            setTargetPageIndex(ViewUtils.getIntExtra(intent, "extra_target_page_index", 0))
            setTargetSectionId(ViewUtils.getStringExtra(intent, "extra_home_carousel_target_section_id"))
            setTargetSubTabId(ViewUtils.getStringExtra(intent, "extra_home_carousel_target"))
        }
        // Must be created before the bottom-nav controller, which takes it as a constructor
        // argument.
        homeCarouselPresenter = HomeCarouselController(this, viewModel, savedInstanceState)

        val targetSubTabId = intent.getStringExtra("extra_target_sub_tab_id")
        bottomNavUiPresenter =
            BottomNavController(
                this, viewModel, homeCarouselPresenter, targetSubTabId, flipboardNavFrom
            )
        setContentView(bottomNavUiPresenter.getRootView())

        // Turned off for the home screen; back handling goes through the listener below instead.
        swipeEnabled = false
        // Reports the press as consumed only when the bottom-nav controller says it handled it;
        // otherwise returns false.
        addOnBackPressedListener {
            if (bottomNavUiPresenter.handleBack()) return@addOnBackPressedListener true
            false
        }

        val launchedFromWidget = ViewUtils.getStringExtra(
            intent,
            "launch_from"
        ) == "widget"
        if (launchedFromWidget) {
            // Widget launches are logged against the fixed cover-stories section id.
            UsageEventFactory.logWidgetItemOpened(intent, "auth/flipboard/coverstories", null, null)
        }
        val user = FlipboardManager.instance.user
        // Passes the current time so the user object decides whether its stored info is stale
        // before refreshing.
        if (user.needsUserInfoRefresh(System.currentTimeMillis())) {
            user.refreshUserInfo(null)
        }

        val sectionIdToOpen = ViewUtils.getStringExtra(intent, "extra_section_id_to_open")
        if (sectionIdToOpen != null) {
            SectionLauncher.fromSectionId(sectionIdToOpen).startActivity(this, flipboardNavFrom)
        }
    }

    override fun onResume() {
        super.onResume()

        SocialAccountHelper.showRateAppPrompt()

        // Posted to the content view so the prompt chain runs after the view hierarchy has been
        // laid out.
        contentView.post {
            showPendingEdu()
        }

        // Bound to this activity and subscribed on every resume; only the follow-tab tip id
        // triggers a visible tip, anchored to the table-of-contents page view.
        UserCommsManager.itemSubjectPublic.asObservable()
            .bind(this)
            .doOnNext {
                when (it) {
                    "follow_tab_tip_id" -> {
                        UserCommsManager.showUserComm(
                            this,
                            "follow_tab_tip_id",
                            bottomNavUiPresenter.getTocPageView()
                        )
                    }
                }
            }
            .subscribe(EmptyConsumer())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Runs after fragments resume so any login action deferred by the carousel controller can
        // act on live fragments.
        homeCarouselPresenter.runPendingLoginAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        // Every result is also offered to the location manager, tagged with the same "app_launch"
        // origin used for its prompts.
        LocalTopicLocationManager.onLocationSettingsResult(
            this,
            requestCode,
            resultCode,
            "app_launch"
        )
    }

    /**
     * Shows at most one pending prompt or EDU, checked in priority order.
     */
    private fun showPendingEdu() {
        // The first condition that evaluates true wins and later ones are not evaluated; each
        // condition call may show its own UI, so their order sets priority.
        when {
            ConsentManager.tryRetrieveConsentStatus(this) -> {
                Logger.d("attempting to show GDPR consent prompt")
            }
            // Ends the chain for first-launch or non-startup entries, so only the consent check
            // above can run for those.
            fromFirstLaunch || !fromStartup -> {
                // no-op
            }
            PrivacyPolicyManager.shouldShowPrivacyChangedDialog(this) -> {
                Logger.d("Showing privacy policy changed dialog")
            }
            SettingsFragment.shouldShowPushPermissionDialog(this, pushPermissionRequest) -> {
                Logger.d("Showing push notifications permission dialog")
            }
            Locales.isEnglishLocale() && !UserCommSeenStore.hasSeen("launch_group_magazines") -> {
                UserCommsManager.showLaunchGroupTip(this)
                Logger.d("Showing Group Magazines EDU")
            }
            maybeShowSearchMoreTopicsHint() -> {
                Logger.d("Showing search more topics hint")
            }
            LocalTopicLocationManager.maybeShowPrompts(
                this,
                "app_launch"
            ) -> {
                Logger.d("showing local topics prompt")
            }
            // This branch records the comm as shown without displaying anything, so it fires once
            // and then later checks can be reached.
            !UserCommSeenStore.hasSeen(
                "personalize_for_you"
            ) -> {
                UserCommsManager.markAsShown("personalize_for_you")
            }
            bottomNavUiPresenter.showEducation(ViewHistoryHelper::showHomeEduTooltip) -> {
                Logger.d("Showing view history EDU")
            }
            else -> {
            }
        }
    }

    /**
     * Returns true only after showing the tooltip, so showPendingEdu stops there; returns false
     * when the override is off or the tooltip was already seen.
     */
    private fun maybeShowSearchMoreTopicsHint(): Boolean {
        if (SearchTopicsOverride.isOverrideA()) {
            if (!UserCommSeenStore
                .hasSeen("search_more_topics_tooltip")
            ) {
                homeCarouselPresenter.updateSearchTooltip()
                return true
            }
        }

        return false
    }
}
