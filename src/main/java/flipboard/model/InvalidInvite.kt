package flipboard.model

/** The invite that stands for an invite the server refused; compared by identity. */
@JvmField
val invalidInvite = Invite()

fun getInvalidInvite(): Invite = invalidInvite
