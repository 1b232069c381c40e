package notifications

import flipboard.service.Section

/**
 * What a notifications page shows: the tab's section (null before it exists) and whether a
 * refresh of it is running.
 */
data class SectionState(
        val section: Section?,
        val isRefreshing: Boolean
)
