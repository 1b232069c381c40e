/*
 * Shows the notifications screen inside a fragment. newInstance stores an optional sub-tab id.
 * onCreateView builds a NotificationsContainerView from the hosting FlipboardActivity and returns
 * its view on the theme's default background. onViewCreated then asks that presenter to open the
 * stored sub-tab.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.prefs.ViewUtils.getThemeColor
import text.unwrapContext
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import fragments.BaseFragment
import notifications.NotificationsContainerView

/**
 * A fragment that contains Flipboard notifications.
 */
class NotificationsFragment : BaseFragment() {
    /**
     * Assigned in onCreateView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: NotificationsContainerView
    private var targetSubTab: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The cast throws ClassCastException unless the context returned by unwrapContext is a
        // FlipboardActivity.
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        presenter = NotificationsContainerView(activity)
        return presenter.view.apply {
            setBackgroundColor(getThemeColor(activity, R.attr.backgroundDefault))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so presenter is already set; a null targetSubTab is passed on
        // unchanged.
        presenter.openSubTab(targetSubTab, navFrom = null)
    }

    companion object {

        /**
         * Only newInstance sets targetSubTab; a fragment made with the no-argument constructor
         * opens with null.
         */
        fun newInstance(targetSubTabId: String?): NotificationsFragment =
            NotificationsFragment().apply {
                targetSubTab = targetSubTabId
            }
    }
}
