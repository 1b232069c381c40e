package flipboard.activities

/**
 * Topic built with 2 as its first argument and null as its third.
 */
class TopicItemType2(topicName: String) : Topic(2, topicName)
