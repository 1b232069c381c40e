package ads.reporting

import flipboard.util.Logger

/**
 * One shared logger, tagged "home carousel pager", for all pager metrics.
 */
val PAGER_METRIC: Logger = Logger.create("home carousel pager")
