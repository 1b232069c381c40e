/*
 * Request event naming a magazine by remote id for a given user.
 */
package flipboard.service

class MagazineRequest(user: UserData, val magazineRemoteId: String) : ServiceEvent(user, null)
