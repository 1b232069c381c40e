package flipboard.model

/**
 * The action of a user communication; value is the next item's id or the link.
 */
class UserCommsAction(
    val type: UserCommsActionType? = null,
    val value: String? = null
)
