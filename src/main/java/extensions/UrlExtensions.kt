package extensions

import android.net.Uri

/** The string as a link the user can copy and open elsewhere: a web (http or https) URL, else null. */
fun String.toCopyableUrl(): String? {
    val scheme = Uri.parse(this).scheme?.lowercase()
    return if (scheme == "http" || scheme == "https") this else null
}
