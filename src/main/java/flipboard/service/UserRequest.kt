/*
 * Event carrying only a user, with null passed to ServiceEvent.
 */
package flipboard.service

class UserRequest(user: UserData) : ServiceEvent(user, null)
