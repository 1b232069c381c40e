package flipboard.gui

import android.view.View

/**
 * Implemented by screens whose sub tabs can be opened by id and refreshed.
 */
internal interface SubTabController {
    /**
     * The view used by the controller.
     */
    val view: View

    /**
     * Open a sub tab.
     *
     * @param targetSubTabId The id of the subtab to switch to.
     */
    fun openSubTab(targetSubTabId: String?, navFrom: String?)

    /**
     * Refresh content.
     */
    fun refresh()
}
