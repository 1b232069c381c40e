/*
 * Opens a search screen whose entire content is a SearchController's root view, seeded with an
 * optional term from the search_term extra.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

class SearchPhoneActivity: FlipboardActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            // Only an Activity context can suppress the opening animation with a zero transition.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }

    override fun getScreenName() = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipeEnabled = false
        val searchTerm = intent.getStringExtra("search_term")
        setContentView(SearchController(this, searchTerm, false, null).rootView)
    }
}
