package flipboard.model

/**
 * What kind of user communication an item is.
 */
enum class UserCommsType {
    DIALOG,
    DIRECT_RESPONSE,
    TOOLTIP,
    EDU
}
