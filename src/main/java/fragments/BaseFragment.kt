package fragments

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Base of the app's simple fragments. They can sit in a screen's layout or be shown as a dialog
 * (as the tablet's search and notifications panels are).
 */
open class BaseFragment : DialogFragment() {
    /** Shows this fragment as a dialog over [activity]. */
    fun show(activity: FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)

    /** View models come from the host activity's factory, which gives them their dependencies. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = requireActivity().defaultViewModelProviderFactory
}
