package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import external.activitypub.ActivityPubInstanceSelectorFragment
import flipboard.gui.section.SuggestedUsersFragment
import flipboard.io.RequestLogger
import flipboard.mastodon.connect.MastodonConnectFragment
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A screen that shows one fragment under a title. Callers name the fragment by its type: 1 the web
 * page at "extra_url", 2 the connected accounts, 3 the request logs, 4 find friends for the user in "extra_uid", 28 the
 * Mastodon connect screen, 29 the ActivityPub instance selector for the service in "extra_service_id".
 */
class GenericFragmentActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        title = intent.getStringExtra(EXTRA_TITLE)
        if (savedInstanceState == null) {
            val fragment = createFragment(intent.getIntExtra(EXTRA_FRAGMENT_TYPE, 0)) ?: run {
                finish()
                return
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    private fun createFragment(fragmentType: Int): Fragment? = when (fragmentType) {
        FRAGMENT_WEB_PAGE -> intent.getStringExtra(EXTRA_URL)?.let { WebPageFragment.newInstance(it, intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown") }
        FRAGMENT_CONNECTED_ACCOUNTS -> ConnectedAccountsFragment()
        FRAGMENT_REQUEST_LOGS -> RequestLogsFragment()
        FRAGMENT_FIND_FRIENDS -> SuggestedUsersFragment.newInstance(intent.getStringExtra(EXTRA_UID), intent.getStringExtra(EXTRA_NAV_FROM))
        FRAGMENT_MASTODON_CONNECT -> MastodonConnectFragment().apply { flipboardManager = FlipboardManager.instance }
        FRAGMENT_ACTIVITY_PUB_CONNECT -> ActivityPubInstanceSelectorFragment.newInstance(intent.getStringExtra("extra_service_id") ?: "pixelfed")
        else -> null
    }

    /** The user's connected service accounts, one a line: service and name. */
    class ConnectedAccountsFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = requireContext()
            val padding = Math.round(16 * context.resources.displayMetrics.density)
            val accounts = FlipboardManager.instance.user.accounts.values
            val listView = TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                text = accounts.joinToString("\n") { "${it.service}: ${it.name ?: it.screenName.orEmpty()}" }
            }
            return ScrollView(context).apply { addView(listView) }
        }
    }

    /** The logged network requests, newest first. */
    class RequestLogsFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = requireContext()
            val padding = Math.round(16 * context.resources.displayMetrics.density)
            val logView = TextView(context).apply {
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                setPadding(padding, padding, padding, padding)
            }
            viewLifecycleOwner.lifecycleScope.launch {
                logView.text = withContext(Dispatchers.IO) {
                    RequestLogger().loadEntries().asReversed().joinToString("\n") { it.url.orEmpty() }
                }
            }
            return ScrollView(context).apply { addView(logView) }
        }
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_FRAGMENT_TYPE = "extra_fragment_type"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_PAGE_TYPE = "page_type"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_UID = "extra_uid"

        const val FRAGMENT_WEB_PAGE = 1
        const val FRAGMENT_CONNECTED_ACCOUNTS = 2
        const val FRAGMENT_REQUEST_LOGS = 3
        const val FRAGMENT_FIND_FRIENDS = 4
        const val FRAGMENT_MASTODON_CONNECT = 28
        const val FRAGMENT_ACTIVITY_PUB_CONNECT = 29

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, title: String, fragmentType: Int, navFrom: String, pageType: Int = 0): Intent =
            Intent(context, GenericFragmentActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FRAGMENT_TYPE, fragmentType)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_PAGE_TYPE, pageType)
    }
}
