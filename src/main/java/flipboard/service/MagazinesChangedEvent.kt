/*
 * ServiceEvent subtype that passes the given user data to its parent and adds nothing more.
 */
package flipboard.service

class MagazinesChangedEvent(user: UserData) : ServiceEvent(user)
