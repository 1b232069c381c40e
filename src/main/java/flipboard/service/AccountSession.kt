package flipboard.service

/**
 * Account-specific event that carries the account it concerns.
 */
class AccountSession(user: UserData, val account: Account): ServiceEvent(user)
