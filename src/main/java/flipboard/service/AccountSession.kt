package flipboard.service

/**
 * Account-specific event that carries the account it concerns.
 */
class AccountSession(user: User, val account: Account): ServiceEvent(user)
