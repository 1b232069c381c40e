/*
 * Shows a bundled HTML licenses page in a WebView that the fragment builds in code rather than
 * inflating from a layout.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return WebView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Loads from the app's asset folder, so the page needs no network connection.
            loadUrl("file:///android_asset/licenses.html")
        }
    }

    companion object {

        @JvmStatic
        fun create(): LicensesFragment {
            return LicensesFragment()
        }
    }

}
