package sd

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.response.SectionLink

/**
 * Checks section links the content API sends before they are opened.
 */
object AdViewabilityTracker {
    /** The link as a [ValidSectionLink], or null when it names no section. */
    @JvmStatic
    fun validate(link: SectionLink): ValidSectionLink? {
        return ValidSectionLink(
            link.remoteId ?: return null,
            link.type,
            link.feedType,
            link.title,
            service = link.service,
        )
    }
}
