package fragments

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's simple fragments. They can sit in a screen's layout or be shown as a dialog
 * (as the tablet's search and notifications panels are).
 */
open class BaseFragment : DialogFragment() {
    /** Shows this fragment as a dialog over [activity]. */
    fun show(activity: FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)
}
