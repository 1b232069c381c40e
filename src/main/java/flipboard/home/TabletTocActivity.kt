/*
 * Runs the tablet table-of-contents screen. A lazily built TocPresenter supplies the FlipView that
 * becomes the content view, and the launching Intent's extras select an optional action, sub-tab
 * and section to open. onCreate handles the action at once. onNewIntent only records an explore
 * request in pendingExplore and pendingSubTab, which onResumeFragments then carries out and
 * clears. The flip view's state is saved under presenter_state and read back in
 * onRestoreInstanceState. The companion's buildIntent writes the same extra keys that this class
 * reads.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import auth.AuthManager
import bundles.BundleHelper
import common.stringExtra
import flipboard.activities.FlipboardActivity
import flipboard.activities.ReaderStateViewModel
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountHelper
import toc.TocView

/**
 * The table of contents screen for tablets.
 *
 * The Toc pages are hosted in a [flipboard.flip.FlipView]. A section passed in the launching
 * [Intent] is opened on creation.
 */
class TabletTocActivity : FlipboardActivity() {
    /**
     * Obtained through ViewModelProvider, so the same TocModel instance survives configuration
     * changes; createViewModel and createPresenter both hand out this instance.
     */
    private val model: TocModel by lazy { ViewModelProvider(this).get(TocModel::class.java) }
    /**
     * Lazy; its first use in this class is the setContentView call in onCreate, which also builds
     * the FlipView and its adapter.
     */
    val presenter: TocPresenter by lazy { createPresenter(this) }

    /**
     * A state var used to track whether the search drawer should open on the next onResumeFragments within this activity.
     */
    private var pendingExplore = false

    /**
     * A state var for tracking what explore subtab should be opened, if [pendingExplore] is true as well.
     * Else, it is ignored.
     *
     * @see [pendingExplore]
     */
    private var pendingSubTab: String? = null

    /**
     * A fixed model for TocView: reordering is off, filters start at ALL with empty text, sorting
     * is user-defined, and setUnfiltered ignores its argument.
     */
    class TocModel : ReaderStateViewModel(), TocView.TocModel {
        override val canReorder: Boolean = false
        override var filterCategory: TocView.FilterCategory = TocView.FilterCategory.ALL
        override var filterText: CharSequence = ""
        override var sortOrder: TocView.SortOrder = TocView.SortOrder.USER_DEFINED
        override fun setUnfiltered(unfiltered: Boolean) {}
    }

    /**
     * Returns the same lazily created model that the presenter receives, so both share one state.
     */
    override fun createViewModel(): TocModel = model

    override fun getScreenName(): String = "tablet_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        swipeEnabled = false

        // The FlipView is both the whole content view and the activity's registered flip view.
        setContentView(presenter.flipBoard)
        setFlipView(presenter.flipBoard)

        // A missing or unrecognised action name yields null, which falls through to the empty
        // branch below.
        val action = intent.stringExtra("extra_action_name")
            ?.let { parseAction(it) }
        when (action) {
            TocAction.OPEN_PROFILE -> presenter.showProfile()
            TocAction.OPEN_TILES_PAGE -> presenter.showTocPage()
            // The sub-tab extra may be absent; null is then passed through to the presenter.
            TocAction.OPEN_EXPLORE -> {
                presenter.showSearch(intent.getStringExtra("extra_target_sub_tab_id"))
            }
            TocAction.OPEN_NOTIFICATIONS -> {
                presenter.showNotifications(intent.getStringExtra("extra_target_sub_tab_id"))
            }
            null -> {}
        }
        val user = FlipboardManager.instance.user
        // User info is refreshed only when the user object reports it as stale for the current
        // time.
        if (user.needsUserInfoRefresh(System.currentTimeMillis())) {
            user.refreshUserInfo(null)
        }

        // takeIf restricts this to a fresh start, so a recreated activity with saved state does
        // not launch the section again. navFrom falls back to "unknown" when that extra is
        // missing.
        intent.stringExtra("extra_section_id_to_open")?.takeIf { savedInstanceState == null }?.let { sectionId ->
            SectionLauncher.fromSectionId(sectionId).start(
                this,
                navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown",
            )
        }
    }

    /**
     * valueOf needs the exact constant name, as buildIntent writes it via action.name. Any other
     * string throws IllegalArgumentException and becomes null; for example, "open_profile" in
     * lower case gives null.
     */
    private fun parseAction(action: String): TocAction? {
        return try {
            TocAction.valueOf(action)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * On a re-delivered Intent only OPEN_EXPLORE is acted on; other actions and any section id are
     * ignored. The search is not shown here but deferred to onResumeFragments.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.stringExtra("extra_action_name")?.let {
            when (parseAction(it)) {
                TocAction.OPEN_EXPLORE -> {
                    pendingExplore = true
                    pendingSubTab = intent.stringExtra("extra_target_sub_tab_id")
                }
                else -> {}
            }
        }
    }

    private fun createPresenter(activity: TabletTocActivity): TocPresenter {
        return TocPresenter(activity, model)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The key exists only if onSaveInstanceState stored it; if it is absent, the flip view
        // stays as the presenter set it up.
        BundleHelper.getParcelable(savedInstanceState, "presenter_state", Parcelable::class.java)?.let {
            presenter.restoreState(it)
        }
    }

    override fun onResume() {
        super.onResume()
        SocialAccountHelper.showRateAppPrompt()
        AuthManager.onResumed(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Carries out the explore request recorded by onNewIntent once, then clears both fields so
        // later resumes do not reopen search.
        if (pendingExplore) {
            presenter.showSearch(pendingSubTab)
            pendingExplore = false
            pendingSubTab = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the flip view state under the same key that onRestoreInstanceState reads.
        outState.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * The constant names travel as strings in the Intent, so renaming one makes parseAction return
     * null for intents built with the old name.
     */
    enum class TocAction {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS,
    }

    companion object {

        /**
         * Creates an [Intent] which when launched will open the primary Toc screen.
         *
         * See [Intent.FLAG_ACTIVITY_NEW_TASK] and [Intent.FLAG_ACTIVITY_CLEAR_TASK] for more details.
         */
        fun openIntent(context: Context, navFrom: String, action: TocAction?): Intent =
            buildIntent(context, navFrom, action)

        /**
         * Convenience [Intent] generator for opening the Toc and specifying a specific
         * subtab to flow.
         */
        fun openIntentWithSubTab(
            context: Context,
            navFrom: String,
            action: TocAction?,
            targetSubTabId: String?,
        ): Intent = buildIntent(context, navFrom, action, targetSubTabId)

        fun buildIntent(
            context: Context,
            navFrom: String,
            action: TocAction? = null,
            targetSubTabId: String? = null,
            sectionIdToOpen: String? = null,
        ): Intent =
            Intent(context, TabletTocActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK clears any existing task, so this activity
                // starts as the root of a fresh task.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("extra_nav_from", navFrom)
                // Optional extras are added only when non-null; the reading side treats a missing
                // extra as null.
                if (action != null) {
                    putExtra("extra_action_name", action.name)
                }
                if (targetSubTabId != null) {
                    putExtra("extra_target_sub_tab_id", targetSubTabId)
                }
                if (sectionIdToOpen != null) {
                    putExtra("extra_section_id_to_open", sectionIdToOpen)
                }
            }
    }
}
