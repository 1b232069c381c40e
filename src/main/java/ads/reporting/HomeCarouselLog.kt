package ads.reporting

import flipboard.util.Logger

/**
 * One shared logger, tagged "home carousel pager", for all pager metrics.
 */
val PAGER_METRIC: Logger = Logger.create("home carousel pager")

/** The home carousel's log channel, [PAGER_METRIC]. */
val HomeCarouselLog: Logger get() = PAGER_METRIC
