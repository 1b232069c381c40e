package customfeed

/**
 * Kinds of section a custom feed can take content from, or filter by.
 */
enum class FeedSourceType {
    Topic,
    Magazine,
    Profile,
    RssFeed,
    Domain,
    Source,
    Unknown;

    companion object {
        /**
         * The kind named by a section's feedType; "rss" feeds are sources of type rss.
         */
        fun fromFeedType(feedType: String?): FeedSourceType = when (feedType) {
            "topic" -> Topic
            "magazine" -> Magazine
            "profile" -> Profile
            "rss" -> RssFeed
            "domain" -> Domain
            "source" -> Source
            else -> Unknown
        }
    }
}

/**
 * A section picked as a source of a custom feed. Two sources are equal when id and type are, so
 * the selection flag does not affect list lookups.
 */
open class FeedSource(
    val id: String,
    val title: String,
    val imageUrl: String?,
    val type: FeedSourceType,
    val subtitle: String? = null,
    val author: String? = null,
    selected: Boolean = false,
) {
    var selected: Boolean = selected

    val isSelected: Boolean
        get() = selected

    val image: String?
        get() = imageUrl

    override fun equals(other: Any?): Boolean =
        other is FeedSource && other.javaClass == javaClass && other.id == id && other.type == type

    override fun hashCode(): Int = 31 * id.hashCode() + type.hashCode()

    override fun toString(): String = "FeedSource(id=$id, title=$title, type=$type, selected=$selected)"

    companion object {
        /**
         * The section id of a web domain, as the server names domain sections.
         */
        fun idFor(domain: String): String = "domain/$domain"
    }
}

/**
 * Whether a filter keeps (Inclusive) or drops (Exclusive) content of its source.
 */
enum class FilterType {
    Inclusive,
    Exclusive,
}

typealias FilterInclusion = FilterType

/**
 * A source used as a filter of a custom feed.
 */
class FilterSource(
    id: String,
    title: String,
    imageUrl: String?,
    type: FeedSourceType,
    val filterType: FilterType,
    subtitle: String? = null,
    selected: Boolean = false,
) : FeedSource(id, title, imageUrl, type, subtitle, null, selected) {
    val inclusion: FilterType
        get() = filterType

    val name: String
        get() = title

    override fun equals(other: Any?): Boolean = super.equals(other) && (other as FilterSource).filterType == filterType

    override fun hashCode(): Int = 31 * super.hashCode() + filterType.hashCode()
}

typealias FeedFilter = FilterSource

/**
 * The source types that can be used as filters.
 */
val supportedFilterSourceTypes: List<FeedSourceType> = listOf(FeedSourceType.Topic, FeedSourceType.Domain, FeedSourceType.Profile)

/**
 * The pages of the custom feed builder.
 */
enum class CustomFeedPage {
    Landing,
    ReviewSources,
    AddSources,
    ReviewFilters,
    AddFilters,
}

/**
 * The part of the landing page that is expanded.
 */
enum class LandingSection {
    Default,
    EditTitle,
    Sources,
    Filters,
}

typealias LandingPageExpandableSections = LandingSection
