/*
 * Carries one URL string through the ReaderWebViewClient event bus.
 */
package flipboard.gui

internal class UrlEvent(val url: String)
