package push

import flipboard.service.UserData

/**
 * Notifies that the currently logged in user has changed.
 */
class UserChangeEvent(val current: UserData, val old: UserData?, val token: String?) : PushEvent()
