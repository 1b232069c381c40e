/*
 * Builds the explore screen: a tab strip and a ViewPager2 whose pages come from content guide
 * sections, plus a search box that opens the search screen. The constructor inflates the layout,
 * wires the pager to ExploreAdapter, and subscribes to content guide events on the main thread so
 * each event replaces the groups. It then requests the content guide at once when online, or waits
 * for the first connected network state and requests it then. A sub-tab asked for through
 * selectSubTab before any groups exist is kept in pendingSubTabId and applied after the next
 * groups update.
 */
package discovery

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.prefs.ViewUtils
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ExploreAdapter
import flipboard.gui.SubTabController
import flipboard.gui.search.SearchPhoneActivity
import flipboard.io.ConnectedState
import flipboard.io.NetworkState
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.StaticFileCache
import flipboard.service.StaticFileInfo
import flipboard.toolbox.usage.UsageEvent
import observers.EmptyConsumer
import rx.LifecycleBinder
import androidx.core.content.res.ResourcesCompat
import text.ColorUtils2
import text.StringUtils
import io.reactivex.rxjava3.disposables.Disposable

class ExploreTab(private val activity: FlipboardActivity, container: ViewGroup?) : SubTabController {

    override val view: View

    private val rootView: View
    private var viewPager: ViewPager2
    private val adapter: ExploreAdapter
    // Sub-tab requested before the explore groups were loaded
    private var pendingSubTabId: String? = null
    private var guideDisposable: Disposable? = null

    /**
     * Lets only ConnectedState values through, so the deferred fetch ignores disconnects and other
     * state changes.
     */
    private object NetworkReadyFilter : Predicate<NetworkState> {
        override fun test(t: NetworkState): Boolean {
            return t is ConnectedState
        }
    }

    init {
        rootView = activity.layoutInflater.inflate(R.layout.fragment_discovery, container, false)

        val tab = rootView.findViewById<TabLayout>(R.id.fragment_discovery_explore_tab)
        viewPager = rootView.findViewById(R.id.fragment_discovery_explore_view_pager)
        val placeHolder = rootView.findViewById<TextView>(R.id.search_box_place_holder)

        adapter = ExploreAdapter(activity)
        viewPager.adapter = adapter
        // attach() needs the pager's adapter to be set already, which is why this follows the
        // assignment above; each tab's title comes from adapter.titleAt for its position.
        TabLayoutMediator(tab, viewPager) {
            t, position -> t.setText(adapter.titleAt(position))
        }.attach()
        // The event source is subscribed on an IO thread and observed on the main thread, because
        // the handler changes the adapter and the tab views.
        val contentGuideObservable = StringUtils.observeOnMain(StringUtils.subscribeOnIo(ContentGuideManager.contentGuideSubject.events()))
            .doOnNext(Consumer {
                it -> run {
                    val contentGuide = it.configContentGuide
                    adapter.updateGroups(contentGuide.sections)
                    // Scrolls the tab strip back to its start, since the set of tabs may have
                    // changed.
                    tab.scrollX = 0

                    // Runs after updateGroups so indexOfGroup can find the id; the id is then
                    // cleared so later updates don't move the pager again.
                    pendingSubTabId?.let {
                        id -> selectSubTab(id)
                    }
                    pendingSubTabId = null
                }
            })

        // The stream is tied to rootView through LifecycleBinder; all work happens in doOnNext, so
        // the subscriber only has to start it.
        LifecycleBinder.bindToView(contentGuideObservable, rootView).subscribe(EmptyConsumer())
        val manager = FlipboardManager.instance
        // Either branch only triggers a fetch; the pager itself is filled by the event stream
        // subscribed above.
        if (manager.networkManager.isConnected()) {
            StaticFileCache.log.info("[${StaticFileInfo.CONTENT_GUIDE.filename}] Explore Tab: fetching...")
            ContentGuideManager.getContentGuide().subscribe(EmptyConsumer())
        } else {
            StaticFileCache.log.info("[${StaticFileInfo.CONTENT_GUIDE.filename}] Explore Tab: network not available, scheduling for later...")
            // Fetch the content guide once the network becomes available
            val networkObservable = StringUtils.subscribeOnIo(manager.networkManager.getStateChanges()).filter(NetworkReadyFilter)
            val fetchOnConnect = StringUtils.observeOnMain(networkObservable).doOnNext(Consumer {
                StaticFileCache.log.info("[${StaticFileInfo.CONTENT_GUIDE.filename}] Explore Tab: network now available, fetching...")
                ContentGuideManager.getContentGuide().subscribe(EmptyConsumer())
                // Disposing after the first connected state makes this a one-shot fetch, so later
                // reconnects don't fetch again.
                guideDisposable?.dispose()
                guideDisposable = null
            })

            guideDisposable = LifecycleBinder.bindToView(fetchOnConnect, rootView).subscribeWith(EmptyConsumer())
        }

        var drawable: Drawable? = ResourcesCompat.getDrawable(activity.resources, R.drawable.tabbar_search, null)
        drawable?.colorFilter = ColorUtils2.createColorFilter(ViewUtils.getAttrColor(activity, R.attr.textTertiary))
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its intrinsic
        // size first.
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        placeHolder.setCompoundDrawables(drawable, null, null, null)
        placeHolder.setOnClickListener { v -> openSearch(v) }

        this.view = rootView
    }

    private fun openSearch(view: View) {
        activity.startActivity(Intent(activity, SearchPhoneActivity::class.java))
        // Zero for both animations starts the search screen without a transition.
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Left empty; the pages change only through content guide events.
     */
    override fun refresh() {
    }

    /**
     * A null id does nothing, and an id that isn't found (index -1) leaves the current page.
     * Example: before groups load, "x" is stored and selected once sections arrive.
     */
    fun selectSubTab(targetGroupId: String?) {
        targetGroupId?.let { id ->

            if (adapter.isEmpty) {
                pendingSubTabId = id
                return
            }

            val targetPosition = adapter.indexOfGroup(id)
            if (targetPosition > -1) {
                viewPager.setCurrentItem(targetPosition)
            }
        }
    }

    /**
     * Selects the sub-tab, logs an enter event in the search category with navFrom, and sets the
     * explore spotlight indicator pref to false if it is still true, its default.
     */
    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        selectSubTab(targetSubTabId)
        UsageEvent.Companion.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        FlipboardManager.instance.prefs.let {
            if (it.getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
                it.edit().putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply()
            }
        }
    }
}
