package push

import flipboard.service.UserData

/**
 * Notifies that the currently logged in user has changed.
 */
class UserChangeEvent(private val current: UserData, private val old: UserData?, private val token: String?) : PushEvent()
