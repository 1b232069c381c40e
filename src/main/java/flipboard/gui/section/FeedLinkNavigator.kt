package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/**
 * Opens the section a link in a feed names. The launchers it gives are [SectionLauncher]s, with
 * the ad and section the link was tapped in as the referral when they are given.
 */
object FeedLinkNavigator {
    @JvmStatic
    fun fromLink(sectionLink: ValidSectionLink): SectionLauncher = SectionLauncher.fromLink(sectionLink)

    @JvmStatic
    fun fromFeedLink(sectionLink: FeedSectionLink): SectionLauncher = SectionLauncher.fromFeedLink(sectionLink)

    @JvmStatic
    fun fromSectionLink(sectionLink: ValidSectionLink, referringAd: Ad?, referringSection: Section?): SectionLauncher =
        SectionLauncher.fromLink(sectionLink, referringAd, referringSection)
}
