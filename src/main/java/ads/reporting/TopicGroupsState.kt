/*
 * Holds the titles, the topic and magazine lists, and the mutable expanded flags for a topic group
 * and a magazine group.
 */
package ads.reporting

import flipboard.model.TopicInfo

class TopicGroupsState(
    val topicGroupTitle: String?,
    val magazineGroupTitle: String? = null,
    var expandedTopics: Boolean = false,
    var expandedMagazines: Boolean = false,
    val topics: List<TopicInfo> = ArrayList(),
    val magazines: List<TopicInfo> = ArrayList()
)
