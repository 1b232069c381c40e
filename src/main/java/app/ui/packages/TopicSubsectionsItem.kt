package app.ui.packages

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

/**
 * The header of a topic feed: the parent topic, if this feed is one of its subsections, and the
 * subsections offered in the bar.
 */
class TopicSubsectionsItem(val parentSection: Section?, val subsections: List<ValidSectionLink>?) :
    PackageItem(ViewType.FEED_HEADER_TOPIC), FeedItemMarker
