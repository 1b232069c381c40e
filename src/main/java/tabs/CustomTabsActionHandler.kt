package tabs

import android.content.Context
import android.content.Intent

/**
 * Acts on a tap inside an opened Custom Tab: a toolbar view (its id) or a menu item, both of which
 * carry the page's URL.
 */
object CustomTabsActionHandler {

    /**
     * Offers [url] to the share sheet, whichever view was tapped ([clickedActionId] is -1 for a
     * menu item). A tap without a URL does nothing.
     */
    @JvmStatic
    fun handleAction(context: Context, clickedActionId: Int, url: String?) {
        if (url == null) return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)
        // The receiver's context is no activity, so the chooser starts in a task of its own.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
