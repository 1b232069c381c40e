/*
 * Hosts an ExploreTab's explore and search content in a dialog fragment. newInstance records an
 * optional sub-tab id, and onCreateView builds the ExploreTab against the container and returns
 * its view on the theme background. onViewCreated opens the recorded sub-tab, and onResume resizes
 * the dialog window. On dismissal the presenter is refreshed, so the next showing starts from
 * reset tabs.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.prefs.ViewUtils.getThemeColor
import discovery.ExploreTab
import text.unwrapContext
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import fragments.BaseFragment

/**
 * A Dialog that contains the explore and search content.
 */
class SearchFragment : BaseFragment() {
    /**
     * Assigned in onCreateView; onViewCreated and onDismiss both depend on it having been set
     * first.
     */
    lateinit var presenter: ExploreTab
    private var targetSubTab: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The cast throws ClassCastException unless the unwrapped context is a FlipboardActivity.
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        // Unlike the notifications screen, the ExploreTab also receives the parent container,
        // which may be null.
        presenter = ExploreTab(activity, container)
        return presenter.view.apply {
            setBackgroundColor(getThemeColor(activity, R.attr.backgroundDefault))
        }
    }

    /**
     * Sizes the dialog window to the tablet drawer width and the full height.
     */
    override fun onResume() {
        super.onResume()
        // The safe calls skip the resize when there is no dialog or no window. This runs on every
        // resume, so the size is reapplied each time the dialog returns to the foreground.
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(R.dimen.content_drawer_right_row_width_tablet),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null targetSubTab is passed through, leaving the choice of sub-tab to ExploreTab.
        presenter.openSubTab(targetSubTab, navFrom = null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // reset the tabs once the dialog is dismissed
        presenter.refresh()
    }

    companion object {

        /**
         * Only newInstance sets targetSubTab; without it the field stays null.
         */
        fun newInstance(targetSubTabId: String?): SearchFragment =
            SearchFragment().apply {
                targetSubTab = targetSubTabId
            }
    }
}
