package commentary

/**
 * What an entry of a comment's overflow menu does.
 */
enum class ItemAction {
    COPY,
    BLOCK,
    REPORT,
    MUTE,
    REMOVE,
}
