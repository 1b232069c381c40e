/*
 * Lists source kinds as lowercase constants, so each name is that word.
 */
package app.feed

enum class SourceKind {
    activity,
    bluesky,
    flan,
    flipboard,
    mastodon,
    pixelfed,
    twitter,
    youtube,
}
