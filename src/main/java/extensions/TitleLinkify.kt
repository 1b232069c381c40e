package extensions

/** A topic or package title as the feed shows it; see [ads2.TextLinkifier.linkify]. */
fun String.linkify(): CharSequence = ads2.TextLinkifier.linkify(this)
