package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.toolbox.usage.UsageEvent

/**
 * A screen that shows one [Page]: 0 the password update, 1 the email change.
 */
class GenericActivity : FlipboardActivity() {

    /**
     * One page of the screen: its view, its title and the key its usage is logged under. A page
     * gives either name of each pair.
     */
    interface Page {
        val title: String
        val view: View get() = rootView
        val rootView: View get() = view
        val pageKey: String get() = pageName
        val pageName: String get() = pageKey
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        val page: Page = when (intent.getIntExtra(EXTRA_PAGE_TYPE, PAGE_UPDATE_PASSWORD)) {
            PAGE_CHANGE_EMAIL -> ChangeEmailController(this)
            else -> UpdatePasswordPage(this)
        }
        setContentView(page.view)
        title = page.title
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, page.pageKey)
        }.submit()
    }

    companion object {
        const val EXTRA_PAGE_TYPE = "extra_page_type"
        const val PAGE_UPDATE_PASSWORD = 0
        const val PAGE_CHANGE_EMAIL = 1

        @JvmStatic
        fun start(context: Context, pageType: Int) {
            context.startActivity(Intent(context, GenericActivity::class.java).putExtra(EXTRA_PAGE_TYPE, pageType))
        }
    }
}
