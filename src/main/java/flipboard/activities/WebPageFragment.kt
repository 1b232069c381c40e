/*
 * Shows one URL in a web view inside a fragment, with an animated progress bar. The arguments
 * built by newInstance carry the URL. onAttach sorts that URL into a usage type and logs a
 * first-launch enter event for known pages, and onDetach logs the matching exit. For the account
 * help page it also adds a help button to the host toolbar once the activity is created. Market
 * and mailto links go to other apps through handleUrl instead of loading, and the chrome client
 * animates progress and finishes the activity when the page closes its window.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ads2.HelpshiftSupport
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.FlipboardWebChromeClient
import flipboard.service.ConfigLoader
import flipboard.toolbox.usage.UsageEvent
import text.ColorUtils

class WebPageFragment : LifecycleFragment() {
    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            return WebPageFragment().apply {
                arguments = Bundle().apply {
                    putString("extra_url", url)
                    putString("extra_nav_from", navFrom)
                }
            }
        }
    }

    /**
     * Usage type of the page, or null for pages that aren't tracked. It is set in onAttach and
     * read again in onDetach, so the enter and exit events carry the same type.
     */
    private var type: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val url = requireArguments().getString("extra_url") ?: ""
        // Terms and privacy pages must match exactly. The help page only has to contain the help
        // URL, so a URL with an extra path or query still counts.
        type = when {
            url == ConfigLoader.config.getTermsOfUseURLString() -> "tos"
            url == ConfigLoader.config.getPrivacyPolicyURLString() -> "privacy_policy"
            url.contains(ConfigLoader.config.getAccountHelpURLString()) -> "forget_username_pwd"
            else -> null
        }
        if (type != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, type).submit()
        }

        if (type == "forget_username_pwd") {
            // Lifecycle brings a newly added observer up to the current state, so onCreate is
            // delivered even if the activity is already created. The observer removes itself
            // afterwards and so adds the button once.
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    // Nothing is added when the host activity or its toolbar is missing.
                    hostActivity?.toolbar2?.let { container ->
                        val view = LayoutInflater.from(context)
                                .inflate(R.layout.toolbar_text_button, container, false)
                        (view as TextView).apply {
                            setText(R.string.help_button)
                            setOnClickListener { openHelp(this@WebPageFragment, it) }
                        }
                        container.addView(view)
                    }
                    owner.lifecycle.removeObserver(this)
                }

                private fun openHelp(page: WebPageFragment, v: View) {
                    page.activity?.let { activity ->
                        HelpshiftSupport.openChat(activity, "detail")
                    }
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.generic_webview, container, false)

        val progressBar = view.findViewById<ProgressBar>(R.id.generic_webview_loading_progress)
        val webView = view.findViewById<FLWebView>(R.id.generic_webview_webview)

        webView.webChromeClient = ProgressChromeClient(progressBar, this)

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // A failed load empties the bar so it doesn't stay partly filled.
                progressBar.progress = 0
            }

            // The request overload is called from API 24 and the string overload before that. Both
            // go through handleUrl, so links are routed the same way on every version.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (handleUrl(view.context, request.url)) {
                    return true
                }

                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (handleUrl(view.context, uri)) {
                    return true
                }

                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        webView.loadUrl(requireNotNull(arguments?.getString("extra_url")))

        return view
    }

    /**
     * @return true if the uri was handled internally.
     */
    private fun handleUrl(context: Context, uri: Uri): Boolean {
        val scheme = uri.scheme
        // Market links open in whatever app handles them rather than in the web view.
        if (FLWebView.marketSchemes.contains(scheme)) {
            ColorUtils.launchUri(context, uri)
            return true
        } else if ("mailto" == scheme) {
            // Hand mailto links to an email app.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = uri
            try {
                context.startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                // No app on the device handles mailto links.
            }
            // Returns true even when no app took the intent, so the web view never tries to load
            // the mailto URL itself.
            return true
        }

        return false
    }

    override fun onDetach() {
        if (type != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, type)
                    .submit()
        }
        super.onDetach()
    }

    class ProgressChromeClient internal constructor(private val progressBar: ProgressBar, private val page: WebPageFragment) :
        FlipboardWebChromeClient() {
        private val listener: ProgressResetListener

        init {
            listener = ProgressResetListener(progressBar)
        }

        override fun onCloseWindow(window: WebView) {
            val activity = page.getActivity()
            activity?.finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Each update animates from the bar's current value to newProgress over 100 ms, and
            // all these animations share one reset listener.
            val animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress)
            animation.duration = 100
            animation.interpolator = DecelerateInterpolator()
            animation.addListener(listener)
            animation.start()
        }

        /**
         * When the progress completes, this listener will reset the progress bar.
         */
        private class ProgressResetListener internal constructor(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only an animation that ends at 100 resets the bar. One ending at 60 leaves it at
                // 60, while one ending at 100 sets it back to 0.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }
}
