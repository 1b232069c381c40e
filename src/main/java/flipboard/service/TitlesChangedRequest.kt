/*
 * User event with a titlesChanged flag defaulting to false, overloaded for Java callers.
 */
package flipboard.service

class TitlesChangedRequest @JvmOverloads constructor(user: UserData, val titlesChanged: Boolean = false) : ServiceEvent(user, null)
