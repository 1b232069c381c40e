package metrics

import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * The label shown under a metric's number on profiles and magazines, in the plural form that fits
 * [count]. Types the app has no label for give null.
 */
object MetricCountFormatter {
    fun format(metricType: String, count: Int): String? {
        val pluralsRes = when (metricType) {
            "articles" -> R.plurals.profile_metric_articles
            "favorite" -> R.plurals.profile_metric_favorites
            "follower" -> R.plurals.profile_metric_followers
            "magazineCount" -> R.plurals.profile_metric_magazines
            "packageCount" -> R.plurals.profile_metric_packages
            "videos" -> R.plurals.profile_metric_videos
            "contributors" -> R.plurals.profile_metric_contributors
            else -> return null
        }
        return FlipboardManager.instance.appContext.resources.getQuantityString(pluralsRes, count)
    }
}
