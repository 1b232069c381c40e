/*
 * Event carrying a user, a section, its root topic id and an optional title.
 */
package flipboard.service

class TopicSectionRequest(user: UserData, val section: Section, val rootTopicId: String, val title: String?) : ServiceEvent(user, null)
