/*
 * Creates two named loggers, one for topic and one for verbose output.
 */
package app.community

import flipboard.util.Logger

val followDiscoveryTopic = Logger.create("follow_discovery_topic")

val followDiscoveryVerbose = Logger.create("follow_discovery_verbose")
