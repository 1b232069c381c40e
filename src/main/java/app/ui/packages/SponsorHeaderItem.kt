/*
 * Holds a sponsor's name and optional icon as a sponsor header feed item.
 */
package app.ui.packages

import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidImage

class SponsorHeaderItem(val name: String, val icon: ValidImage?) :
    BasePackageItem(ViewType.SPONSOR_HEADER, false, false, false), FeedItemMarker
