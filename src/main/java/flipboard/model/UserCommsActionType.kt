package flipboard.model

/**
 * What tapping a user communication's action does: show the next item (SEQUENCE), open a link
 * (URL), or leave it to the caller (CUSTOM).
 */
enum class UserCommsActionType {
    SEQUENCE,
    URL,
    CUSTOM
}
