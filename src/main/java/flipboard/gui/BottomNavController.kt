/*
 * Drives a five-tab bottom navigation screen from one inflated layout. That layout holds a
 * ViewFlipper with each tab's page view and a bar with each tab's icon. Each tab is a
 * BottomNavPage joining a key, a SubTabController presenter and a view holder, stored by index 0
 * to 4. The flipper's children are added in that same order, so a page index is also its flipper
 * child index. Every tab change, whether from a click, back handling, outside navigation or
 * initial setup, goes through selectPage. That method keeps selectedPage, the model's target
 * index, the icons' selected state and the displayed child in step.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ads.reporting.ProfilePageView
import app.settings.FeatureSettingsFragment
import flipboard.service.FlipboardManager
import discovery.ExploreTab
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import notifications.NotificationsContainerView
import toc.TocView

class BottomNavController(
    activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeCarouselState,
    homeCarouselPresenter: HomeCarouselController,
    initialTargetSubTabId: String?,
    initialNavFrom: String,
) {
    /**
     * The root is inflated with no parent because it is returned by getRootView rather than placed
     * in a parent here; the lint warning about that is silenced.
     */
    @SuppressLint("InflateParams")
    private val rootView: View
    private val pageFlipper: ViewFlipper
    private val bottomNav: ViewGroup
    private val tocPresenter: TocView
    private val searchPresenter: ExploreTab

    /**
     * The notifications presenter and page are wrapped in lazy, yet building pagesByIndex reads
     * notificationsPage, so both are created during init. That first read must come after
     * bottomNav is assigned, because createNotificationsPage inflates its tab view against it.
     */
    private val notificationsPresenterLazy: Lazy<NotificationsContainerView> =
        lazy { createNotificationsPresenter(activity) }

    private val notificationsPresenter: NotificationsContainerView
        get() = notificationsPresenterLazy.value

    private val profilePresenter: ProfilePageView
    private val homePage: BottomNavPage
    private val tocPage: BottomNavPage
    private val searchPage: BottomNavPage

    private val notificationsPageLazy: Lazy<BottomNavPage> =
        lazy { createNotificationsPage(activity) }

    private val notificationsPage: BottomNavPage
        get() = notificationsPageLazy.value
    private val profilePage: BottomNavPage
    private val pagesByIndex: Map<Int, BottomNavPage>
    private var selectedPage: BottomNavPage

    init {
        rootView = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
        pageFlipper = rootView.findViewById(R.id.bottom_nav_ui_view_flipper)
        bottomNav = rootView.findViewById(R.id.bottom_nav_ui_bottom_nav)

        tocPresenter = TocView(
            flipboardActivity = activity,
            model = model,
            showHeader = true,
            showCustomFeedsTab = FeatureSettingsFragment.isCustomFeedsTocEnabled(),
        )

        searchPresenter = ExploreTab(activity, pageFlipper)

        profilePresenter = ProfilePageView(activity)
        homePage = BottomNavPage(
            "home",
            homeCarouselPresenter,
            BottomNavViewHolder(
                activity,
                bottomNav,
                R.drawable.ic_bottom_nav_home,
                R.string.home_title,
            ),
        )

        tocPage = BottomNavPage(
            "toc",
            tocPresenter,
            BottomNavViewHolder(
                activity,
                bottomNav,
                R.drawable.ic_bottom_nav_toc,
                R.string.following_title,
            ),
        )

        searchPage = BottomNavPage(
            "search",
            searchPresenter,
            BottomNavViewHolder(
                activity,
                bottomNav,
                R.drawable.ic_bottom_nav_search,
                R.string.explore_page_name,
            ),
        )

        profilePage = BottomNavPage(
            "profile",
            profilePresenter,
            BottomNavViewHolder(
                activity,
                bottomNav,
                R.drawable.ic_bottom_nav_profile,
                R.string.profile,
            ),
        )

        // mapOf keeps insertion order, so the loop below adds flipper children 0 to 4 in this
        // order. This matters because selectPage shows the child whose number equals the page
        // index.
        pagesByIndex = mapOf(
            0 to homePage,
            1 to tocPage,
            2 to searchPage,
            3 to notificationsPage,
            4 to profilePage,
        )

        // Home is set as a placeholder so that selectPage has a previous page to deselect during
        // initialization.
        selectedPage = pagesByIndex.values.first()

        for ((pageIndex, page) in pagesByIndex) {
            pageFlipper.addView(page.presenter.view)
            val bottomNavView = page.viewHolder.view
            // Each listener captures its own page and index, so a click selects exactly that tab.
            bottomNavView.setOnClickListener { view ->
                onTabClicked(page, this, pageIndex, view)
            }

            bottomNav.addView(bottomNavView)
        }

        // The model's stored index picks the starting tab, and an index outside 0 to 4 throws,
        // whereas navigateToPage ignores one. For example, a stored index of 2 deselects home,
        // selects search, opens its sub tab with initialTargetSubTabId and shows flipper child 2.
        val initialPageIndex = model.getTargetPageIndex()
        pagesByIndex[initialPageIndex]?.let { initialPage ->
            selectPage(
                newSelectedPageIndex = initialPageIndex,
                newSelectedPage = initialPage,
                isDuringInitialization = true,
                targetSubTabId = initialTargetSubTabId,
                navFrom = initialNavFrom,
            )
        } ?: throw IllegalArgumentException("Invalid page index: $initialPageIndex")

        // Registered after pagesByIndex exists, since onNotificationsCountChanged reads it.
        NotificationBadgeUpdater.observeNotifications(activity, ::onNotificationsCountChanged)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTabClicked(
        newSelectedPage: BottomNavPage,
        bottomNavController: BottomNavController,
        newSelectedPageIndex: Int,
        view: View,
    ) {
        // A usage event is sent only when the tab actually changes, with the new page key as
        // method and the old one as nav_from. For example, going from home to search gives method
        // search and nav_from home. Tapping the current tab sends nothing, and selectPage turns it
        // into a refresh.
        if (newSelectedPage != bottomNavController.selectedPage) {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
            event.set(UsageEvent.CommonEventData.method, newSelectedPage.pageKey)
            event.set(UsageEvent.CommonEventData.nav_from, bottomNavController.selectedPage.pageKey)
            event.submit(true)
        }

        bottomNavController.selectPage(newSelectedPageIndex, newSelectedPage)
    }

    companion object {}

    private fun createNotificationsPage(
        activity: FlipboardActivity,
    ): BottomNavPage {
        return BottomNavPage(
            "notifications",
            notificationsPresenter,
            BottomNavViewHolder(
                activity,
                bottomNav,
                R.drawable.ic_bottom_nav_notifications,
                R.string.content_guide_notifications_section_display_name,
            ),
        )
    }

    private fun createNotificationsPresenter(activity: FlipboardActivity): NotificationsContainerView {
        return NotificationsContainerView(activity)
    }

    /**
     * Index 3 is the notifications tab: any positive count shows its dot, and zero hides it with
     * GONE.
     */
    private fun onNotificationsCountChanged(count: Int) {
        pagesByIndex[3]?.viewHolder?.setDotVisible(count > 0)
    }

    private fun refreshPage(
        targetPage: BottomNavPage,
        targetSubTabId: String?,
    ) {
        // Runs when the tab that is already selected is chosen again. The home presenter gets its
        // back handling, the profile page reloads its content, and the other pages switch to the
        // requested sub tab.
        when (val presenter = targetPage.presenter) {
            is HomeCarouselController -> presenter.onBackPressed()
            is TocView -> presenter.selectSubTab(targetSubTabId)
            is ExploreTab -> presenter.selectSubTab(targetSubTabId)
            is NotificationsContainerView -> presenter.selectSubTab(targetSubTabId)
            is ProfilePageView -> presenter.refreshContent()
        }
    }

    private fun selectPage(
        newSelectedPageIndex: Int,
        newSelectedPage: BottomNavPage,
        isDuringInitialization: Boolean = false,
        targetSubTabId: String? = null,
        navFrom: String? = null,
    ) {
        // During initialization the change runs even when the target is the home placeholder. This
        // ensures the first tab always gets its selected state, its sub tab and its displayed
        // child.
        if (isDuringInitialization || newSelectedPage != selectedPage) {
            // deselect the previous selected tab
            selectedPage.viewHolder.setSelectedState(selected = false)

            // The page being left is refreshed, except during initialization, when no page has
            // been shown yet.
            if (!isDuringInitialization) {
                selectedPage.presenter.refresh()
            }

            selectedPage = newSelectedPage
            model.setTargetPageIndex(newSelectedPageIndex)

            // select the current selected tab
            selectedPage.viewHolder.setSelectedState(selected = true)
            // navFrom falls back to bottom_nav when the caller gives none, as tab clicks do.
            selectedPage.presenter.openSubTab(
                targetSubTabId = targetSubTabId,
                navFrom = navFrom ?: "bottom_nav",
            )

            pageFlipper.displayedChild = newSelectedPageIndex
        } else {
            refreshPage(selectedPage, targetSubTabId)
        }
    }

    fun getRootView(): View {
        return rootView
    }

    fun getFeedItems(): List<FeedItem>? {
        // Only the home and notifications pages supply feed items; the other tabs give null.
        return when (val presenter = selectedPage.presenter) {
            is HomeCarouselController -> presenter.getFeedItems()
            is NotificationsContainerView -> presenter.getFeedItems()
            else -> null
        }
    }

    fun getCurrentPageTag(): String? {
        // Home reports its current section id, while the other pages use fixed tags.
        return when (val presenter = selectedPage.presenter) {
            is HomeCarouselController -> presenter.currentSectionId
            is TocView -> "bottom_nav_page_toc"
            is ExploreTab -> "bottom_nav_page_search"
            is NotificationsContainerView -> "bottom_nav_page_notifications"
            is ProfilePageView -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    fun getCurrentSection(): Section? {
        return when (val presenter = selectedPage.presenter) {
            is HomeCarouselController -> presenter.currentSection
            is NotificationsContainerView -> presenter.getCurrentSection()
            else -> null
        }
    }

    /**
     * On the home tab, back is left to its presenter, which reports whether it was consumed. On
     * any other tab, back returns to home and is always reported as consumed.
     */
    fun handleBack(): Boolean {
        when (val presenter = selectedPage.presenter) {
            is HomeCarouselController -> {
                return presenter.onBackPressed()
            }
            else -> {
                // reset to home tab
                pagesByIndex[0]?.let { pg ->
                    selectPage(0, pg)
                    return true
                } ?: return true
            }
        }
    }

    fun onResume() {
    }

    /** The pages end with the activity through their own lifecycle bindings. */
    fun onDestroy() {
    }

    /**
     * An index with no page is ignored. Navigating to the tab already shown refreshes it through
     * refreshPage instead of reselecting it.
     */
    fun navigateToPage(
        targetPageIndex: Int,
        targetSubTabId: String?,
        navFrom: String?,
    ) {
        pagesByIndex[targetPageIndex]?.let { targetPage ->
            selectPage(
                newSelectedPageIndex = targetPageIndex,
                newSelectedPage = targetPage,
                targetSubTabId = targetSubTabId,
                navFrom = navFrom,
            )
        }
    }

    /**
     * Passes the profile tab's bar view to the caller's routine and returns its result unchanged.
     */
    fun showEducation(tryShowEdu: (View) -> Boolean): Boolean {
        return tryShowEdu(profilePage.viewHolder.view)
    }

    fun getTocPageView(): View {
        return tocPage.viewHolder.view
    }

    private class BottomNavPage(
        val pageKey: String,
        val presenter: SubTabController,
        val viewHolder: BottomNavViewHolder,
    )

    /**
     * Each tab view is inflated with parent's layout params but not attached; the init loop adds
     * it to the bar.
     */
    private class BottomNavViewHolder(context: Context, parent: ViewGroup, @DrawableRes iconResId: Int, @StringRes descriptionResId: Int) {
        val view: View = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)

        private val icon: ImageView = view.findViewById(R.id.bottom_nav_view_icon)
        private val dot: View = view.findViewById(R.id.bottom_nav_view_dot)
        private val bottomLine: View = view.findViewById(R.id.bottom_nav_view_bottom_line)

        init {
            icon.setImageResource(iconResId)
            // 0.32 is the same unselected alpha that setSelectedState uses, so every tab starts
            // dimmed until selectPage selects one.
            icon.alpha = 0.32f
            icon.contentDescription = context.getString(descriptionResId)
        }

        fun setSelectedState(selected: Boolean) {
            icon.isSelected = selected
            icon.alpha = if (selected) 1.0f else 0.32f
            // INVISIBLE keeps the line's space in the layout when it is hidden, while the dot uses
            // GONE and gives up its space.
            bottomLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        fun setDotVisible(visible: Boolean) {
            dot.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
