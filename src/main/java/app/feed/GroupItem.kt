/*
 * Models a "group" feed item that wraps child items with a title, an optional see-more link and
 * layout hints, and flags recommendation groups by their groupType.
 */
package app.feed

import com.flipboard.data.models.ValidSectionLink

open class GroupItem<T>(
    core: FeedItemCore<T>,
    val title: String?,
    val items: List<ValidItem<T>>,
    val sectionLink: ValidSectionLink?,
    val numbered: Boolean,
    val description: String?,
    val style: String?,
    val preferredLayoutStyle: String?,
    val groupType: String?
) : ValidItem<T>("group", core) {
    /**
     * Computed once at construction. It is true only for the two groupType strings in the
     * companion set, so a null groupType gives false.
     */
    val recommended = isRecommendedType(groupType)
    val isRecommended get() = recommended
    val isNumbered get() = numbered
    /** The layout the group asks for, e.g. "carousel". */
    val recommendedTypes get() = preferredLayoutStyle
    val seeMoreLink get() = sectionLink

    companion object {
        private val recommendedTypes = setOf("recommendedTopics", "recommendedMagazines")

        fun isRecommendedType(groupType: String?): Boolean = groupType in recommendedTypes
    }
}
