package customfeed

/**
 * Selection and filter helpers of the custom feed builder's source lists.
 */
object NotificationSettingsFragment {
    /**
     * The sources that can still be added as filters of [inclusion]: sources already used as
     * filters of the other inclusion are left out, and those used as filters of [inclusion] are
     * marked selected.
     */
    fun applyInclusion(sources: List<FeedSource>, inclusion: FilterInclusion, filters: List<FeedFilter>): List<FeedSource> {
        return sources.filter { source ->
            filters.none { it.id == source.id && it.inclusion != inclusion }
        }.onEach { source ->
            source.selected = filters.any { it.id == source.id && it.inclusion == inclusion }
        }
    }

    /**
     * Marks each source selected when it is among [selected]; returns the same list.
     */
    fun syncSelections(sources: List<FeedSource>, selected: List<FeedSource>): List<FeedSource> {
        sources.forEach { it.selected = selected.contains(it) }
        return sources
    }
}
