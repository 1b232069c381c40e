package flipboard.activities

/**
 * Topic of type 2; the login screens pass no topic name (null) with it.
 */
class TopicItemType2(topicName: String?) : Topic(2, topicName)
