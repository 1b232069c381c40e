/*
 * Hosts a single ProfilePageView and, on each dispatchResuming call whatever its flag, asks it to
 * open its sub tab with a tag taken from the arguments.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import ads.reporting.ProfilePageView

class SimpleContentFragment :
        VisibleFragment() {
    private var contentView: ProfilePageView? = null


    override fun dispatchResuming(isResuming: Boolean) {
        super.dispatchResuming(isResuming)
        val view = contentView
        if (view != null) {
            // Falls back to "simple_content_guide" when there are no arguments or the key is
            // missing.
            val tag = arguments?.getString("flipboard_nav_from") ?: "simple_content_guide"
            view.openSubTab(null, tag)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfilePageView {
        val context = inflater.context
        val contentView = ProfilePageView(context)
        this.contentView = contentView
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that resume calls after the view is destroyed skip openSubTab.
        contentView = null
    }
}
