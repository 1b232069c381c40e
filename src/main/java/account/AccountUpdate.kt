package account

/** A change of the user's account, posted on AuthManager's account bus when login finishes. */
sealed class AccountUpdate

/** The user logged into an account that already existed. */
class AccountLoggedIn : AccountUpdate()

/** The user created a new account. */
class AccountCreated : AccountUpdate()
