/*
 * Pairs each counted item kind with a fixed index, a metric name and the usage action for tapping
 * it.
 */
package ads.reporting

import flipboard.toolbox.usage.UsageEvent.EventAction

enum class CountedItemType(val index: Int, val metricType: String, val usageType: EventAction) {
    MAGAZINES(0, "magazineCount", EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", EventAction.tap_storyboards);
}
