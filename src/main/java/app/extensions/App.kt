package app.extensions

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Something that lives as long as the app does and may reach it through [app].
 */
interface AppScope

/**
 * The running app: the application context the manager was started with.
 */
class App private constructor(val context: Context) {
    companion object {
        @JvmStatic
        fun getInstance(): App = App(FlipboardManager.getInstance().appContext)
    }
}
