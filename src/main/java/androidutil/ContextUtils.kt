package androidutil

import android.content.Context
import text.unwrapContext

object ContextUtils {
    /** The activity (or other base context) behind the context wrappers around [context]. */
    fun unwrapContext(context: Context): Context = context.unwrapContext()
}
