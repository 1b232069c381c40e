/*
 * Shows local TV content for one chosen location, with a spinner to switch locations and a follow
 * button for the section on screen. onCreate fetches the locations in the background. Back on the
 * main thread it fills the spinner, picks the initial location and builds a SectionLayout for it
 * inside the main container. The layout exists only once that fetch completes, so each lifecycle
 * callback forwards to it when it is present and otherwise records the state in resumePending or
 * stopped. Choosing a different location saves it and relaunches this activity, which then
 * finishes the older instances.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import ads2.TvLocalLocations
import app.prefs.ViewUtils
import app.ui.packages.SectionLayout
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.ItemSelectedListener
import flipboard.gui.bindActivityView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.EmptyConsumer
import text.StringUtils

class FlipboardLocalTvActivity : FlipboardLocalTvInjectBase() {
    @get:JvmName("getLocalTvMainView")
    private val contentView by bindActivityView<ViewGroup>(R.id.local_tv_main)
    private val loadingView by bindActivityView<ProgressBar>(R.id.local_tv_loading)
    private val spinner by bindActivityView<Spinner>(R.id.local_tv_location_spinner)
    private val locationSelectorContainer by bindActivityView<View>(R.id.local_tv_location_selector_container)
    private val backButton by bindActivityView<View>(R.id.local_tv_back_button)
    private val followButton by bindActivityView<FollowButton>(R.id.local_tv_follow_button)
    private var sectionFragment: SectionLayout? = null
    /**
     * Set when onResume runs before the section layout exists, so the layout is activated as soon
     * as it is built; onPause clears it.
     */
    private var resumePending = false
    /**
     * Set in onStop and cleared in onStart after onRestart has been forwarded to the layout.
     */
    private var stopped = false
    /**
     * The section on screen, handed to FlipboardManager when the window detaches.
     */
    private var currentSection: Section? = null

    private val viewModel by lazy { ViewModelProvider(this)[BranchInviteDialog::class.java] }

    /**
     * Null until the location fetch has built the section layout.
     */
    override fun getItemsForReport(): List<FeedItem>? {
        return sectionFragment?.feedItems
    }

    override fun getScreenName(): String {
        return "section"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.local_tv)
        ViewUtils.applyTint(loadingView.indeterminateDrawable, ViewUtils.getColorResource(this, R.color.brand_red))

        val localTvLocations = TvLocalLocations

        backButton.setOnClickListener { finish() }

        viewModel.setSource("flipboard_tv_home")

        StringUtils.observeOnMainThread(StringUtils.subscribeInBackground(localTvLocations.fetchLocations())).doOnNext {
            loadingView.visibility = hiddenVisibility
            // Tries three sources in turn: if findSelectedIndex gives -1 and getSelectedIndex
            // gives 2, the result is 2; if both give -1, it is 0. When findSelectedIndex wins, it
            // is evaluated twice.
            val initialSelection = with(localTvLocations) {
                when {
                    //first try the explicitly selected index
                    findSelectedIndex() > -1  -> findSelectedIndex()
                    //then the saved selection, if any
                    getSelectedIndex() > -1 -> getSelectedIndex()
                    //fall back to the first one if all else fails
                    else -> 0
                }
            }
            val locationNames = it.map { link -> link.title }
            val adapter = ArrayAdapter<String>(this@FlipboardLocalTvActivity, R.layout.tv_location_spinner_item, locationNames)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
            spinner.setSelection(initialSelection)
            // The listener gets the initial index, so the selection event for the location already
            // shown does not relaunch the activity.
            spinner.onItemSelectedListener = LocationSpinnerListener(initialSelection, this@FlipboardLocalTvActivity)
            locationSelectorContainer.visibility = View.VISIBLE

            //open the section of the selected location
            it.getOrNull(initialSelection)?.apply {
                val section = FlipboardManager.instance.user.getSectionById(remoteId, null, title, service, null, false)
                followButton.setSection(section)
                followButton.setCentered(true)
                followButton.from = "flipboard_tv_home"

                val layout = SectionLayout(this@FlipboardLocalTvActivity, viewModel, section, "flipboard_tv_home", false, false, isLocalTv = true)

                layout.onCreate(savedInstanceState)

                contentView.addView(layout.rootView)
                // Catches up on an onResume that ran while the fetch was still in flight.
                if (resumePending) {
                    resumePending = false
                    layout.onActiveChanged(true, true)
                }
                sectionFragment = layout
                currentSection = section
            }
        }.doOnError {
            // On a failed fetch only the loading indicator is removed; the spinner and the section
            // stay hidden.
            loadingView.visibility = hiddenVisibility
        }.subscribe(EmptyConsumer())
    }

    override fun onDestroy() {
        // The layout is torn down before the activity's own teardown.
        sectionFragment?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.setCurrentSection(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        sectionFragment?.onActiveChanged(false, true)
    }

    override fun onResume() {
        super.onResume()
        // Activates the layout if it has been built; otherwise activation is deferred to the fetch
        // callback through resumePending.
        sectionFragment?.apply {
            onActiveChanged(true, true)
        } ?: run {
            resumePending = true
        }
    }

    override fun onStart() {
        super.onStart()
        with(intent) {
            // launch sets this extra on every start; 300 ms later every other
            // FlipboardLocalTvActivity is finished, so a location switch leaves only the newest
            // instance.
            if (ViewUtils.getBooleanExtraSafe(this, "should_finish_other_section_activities", false)) {
                FlipboardManager.instance.postDelayedFunction(300L) {
                    FlipboardActivity.forEachOfType(FlipboardLocalTvActivity::class.java) { act -> if(act != this@FlipboardLocalTvActivity) act.finish() }
                }
            }
        }

        // Forwards a restart only after a real stop, not on the first onStart.
        if (stopped) {
            sectionFragment?.onRestart()
            stopped = false
        }
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }

    companion object Launcher {
        /**
         * GONE, so the hidden loading indicator takes up no layout space.
         */
        private const val hiddenVisibility = View.GONE
        /**
         * Starts a new instance that finishes the older ones once it starts; switchingLocation
         * suppresses the transition animation.
         */
        fun launch(activity: Activity, switchingLocation: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            intent.putExtra("should_finish_other_section_activities", true)
            activity.startActivity(intent)
            if (switchingLocation) {
                // With no animation, switching location looks like an in-place change.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    class LocationSpinnerListener(private val initialIndex: Int, private val activity: FlipboardLocalTvActivity) : ItemSelectedListener() {
        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // Picking position 3 while 1 is shown saves 3 and starts a fresh instance; picking 1
            // again does nothing.
            if (position != initialIndex) {
                TvLocalLocations.saveLocation(position)
                Launcher.launch(activity, switchingLocation = true)
            }
        }
    }
}
