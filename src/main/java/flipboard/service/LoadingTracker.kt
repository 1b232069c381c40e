package flipboard.service

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import dialogs.ProgressDialog

/**
 * A blocking spinner shown over a screen while work it started is running, kept as a dialog
 * fragment under a tag so it survives rotation and can be dismissed from anywhere by that tag.
 */
object LoadingTracker {

    private const val TAG = "loading"

    fun showLoadingIndicator(activity: FragmentActivity?) {
        activity ?: return
        if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) return
        ProgressDialog().apply { isCancelable = false }.show(activity, TAG)
    }

    fun hideLoadingIndicator(activity: FragmentActivity?, tag: String) {
        activity ?: return
        (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }
}
