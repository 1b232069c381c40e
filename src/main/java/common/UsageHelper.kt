package common

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events about a section: the caller sets the section and the outcome, then submits.
 */
object UsageHelper {
    fun create(action: UsageEvent.EventAction): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.section)
}
