/*
 * Request event naming a board by remote id for a given user.
 */
package flipboard.service

class BoardFeedRequest(user: UserData, val boardRemoteId: String) : ServiceEvent(user, null)
