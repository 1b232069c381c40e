package core

import android.util.Patterns

object UrlUtils {
    /**
     * The first web address in [text] (shared text often wraps the link in other words), or null
     * when it holds none.
     */
    fun extractUrl(text: String): String? {
        val matcher = Patterns.WEB_URL.matcher(text)
        return if (matcher.find()) matcher.group() else null
    }
}
