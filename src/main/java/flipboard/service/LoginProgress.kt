package flipboard.service

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import dialogs.ProgressDialog
import flipboard.core.R

/**
 * The progress and error dialogs of a service login: a spinner while a page loads ("loading") or
 * while the credentials are checked ("authenticating"), each under its own tag so it can be
 * dismissed on its own.
 */
object LoginProgress {
    private const val TAG_LOADING = "loading"
    private const val TAG_AUTHENTICATING = "authenticating"

    @JvmStatic
    fun showLoading(activity: FragmentActivity) = show(activity, TAG_LOADING, R.string.generic_webview_loading_progress)

    @JvmStatic
    fun showAuthenticating(activity: FragmentActivity) = show(activity, TAG_AUTHENTICATING, R.string.signing_in)

    /**
     * Does nothing when no dialog with the tag is showing.
     */
    @JvmStatic
    fun dismiss(activity: FragmentActivity, tag: String) {
        (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /**
     * Dismisses both progress dialogs first. With finishOnDismiss the activity is finished once the
     * error is dismissed.
     */
    @JvmStatic
    fun showError(activity: FragmentActivity, title: String?, message: String?, finishOnDismiss: Boolean) {
        dismiss(activity, TAG_LOADING)
        dismiss(activity, TAG_AUTHENTICATING)
        AlertHelper.showAlert(activity, title, message, finishOnDismiss)
    }

    /** A dialog already showing under the tag is kept. */
    private fun show(activity: FragmentActivity, tag: String, messageRes: Int) {
        val fragmentManager = activity.supportFragmentManager
        if (activity.isFinishing || fragmentManager.isStateSaved || fragmentManager.findFragmentByTag(tag) != null) {
            return
        }
        ProgressDialog().apply { setMessage(messageRes) }.show(activity, tag)
    }
}
