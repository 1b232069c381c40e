package flipboard.service

/**
 * Base of the events UserData posts on its event bus: each names the user whose data changed, and may carry a
 * value beside it (the events here pass none).
 */
open class ServiceEvent @JvmOverloads constructor(val user: UserData, val data: Any? = null)
