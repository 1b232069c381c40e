/*
 * Declares topic type 1, which always carries a non-null topic name.
 */
package flipboard.activities

class TopicItemType1(topicName: String) : Topic(1, topicName)
