/*
 * Wraps one Section and turns it into an intent or a started activity. Companion factories get
 * that Section from section links, drawer items, search results, table-of-contents entries, ids or
 * sidebar details. The lookup-based factories register the Section as non-subscribed when the user
 * has none with that remote id. fromLink and fromSectionFull also copy referral ad and section
 * data onto it. Every instance launch method except buildIntent ends in startActivity, which
 * builds the intent with buildIntent and starts it.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.reporting.UsageEventFactory

/**
 * The constructor is private, so instances come only from the companion factories; buildIntent
 * reads only the wrapped Section's sectionId.
 */
class SectionLauncher private constructor(
        private val factory: Section
) {
    /**
     * Constructs an intent that launches this Section.
     *
     * @param context - The calling context
     * @return a new Intent to launch this action.
     */
    fun buildIntent(
            context: Context,
            navFrom: String,
            navFromSectionId: String? = null,
            navFromItemId: String? = null,
            itemIdToOpen: String? = null,
            closeOtherSections: Boolean = false,
            modifyIntent: ((Intent) -> Unit)? = null
    ): Intent {
        val sectionId = factory.sectionId

        // If the section id is a configured service the user has no account for, a login intent
        // carrying the service and navFrom is returned instead. The origin ids, item to open,
        // closeOtherSections and modifyIntent are not applied to it.
        if (FlipboardManager.instance.hasConfigService(sectionId) && !FlipboardManager.instance.user.hasAccountForService(sectionId)) {
            return Intent(context, ServiceLoginActivity::class.java).apply {
                putExtra("service", sectionId)
                putExtra("extra_usage_login_opened_from", navFrom)
            }
        }

        val intent = SectionActivity.createIntent(context, sectionId, navFrom, navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections)

        // This extra is written only as false, and only when the context is a FlipboardActivity
        // not launched by the app; other contexts leave it unset.
        if (context is FlipboardActivity && !context.launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", false)
        }
        // modifyIntent runs last, so it can overwrite any extra set above.
        modifyIntent?.invoke(intent)
        return intent
    }

    /**
     * Convenience method to launch the activity from a context
     */
    fun start(context: Context, navFrom: String) {
        // Uses all defaults: no origin section or item, no item to open, other sections kept open,
        // and no intent changes.
        startActivity(context, navFrom = navFrom)
    }

    /**
     * startSection, launch, navigate and section all forward to start and behave the same.
     */
    fun startSection(context: Context, navFrom: String) = start(context, navFrom)

    fun launch(context: Context, navFrom: String) = start(context, navFrom)

    /**
     * Similar to [start] but contains helpful extra params for some cases
     */
    fun startFromItem(
            context: Context,
            navFrom: String,
            navFromSectionId: String?,
            navFromItemId: String?
    ) {
        startActivity(context, navFrom = navFrom, navFromSectionId = navFromSectionId, navFromItemId = navFromItemId)
    }

    fun navigate(context: Context, navFrom: String) = start(context, navFrom)
    fun section(context: Context, fromSource: String) = start(context, fromSource)
    /**
     * Adapts the receiver-style lambda to the (Intent) -> Unit form that buildIntent expects.
     */
    fun open(context: Context, navFrom: String, navFromSectionId: String?, navFromItemId: String?, modifyIntent: Intent.() -> Unit) = startActivity(context, navFrom, navFromSectionId, navFromItemId, modifyIntent = { it.modifyIntent() })

    fun startActivity(
            context: Context,
            navFrom: String,
            navFromSectionId: String? = null,
            navFromItemId: String? = null,
            itemIdToOpen: String? = null,
            closeOtherSections: Boolean = false,
            modifyIntent: ((Intent) -> Unit)? = null
    ) {
        val intent = buildIntent(context, navFrom, navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections, modifyIntent)
        context.startActivity(intent)
    }

    companion object LauncherFactory {
        /**
         * Returns the companion object itself.
         */
        val factory: LauncherFactory get() = this

        /**
         * Same as fromFeedLink, with no referral data.
         */
        @JvmStatic
        fun fromSectionLink(sectionLink: FeedSectionLink): SectionLauncher = fromFeedLink(sectionLink)

        /**
         * Forwards to fromSectionDetails. A null service is passed through explicitly, so
         * fromSectionFull's default service is not applied.
         */
        @JvmStatic
        fun fromRemoteId(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): SectionLauncher = fromSectionDetails(sectionId, feedType, title, service, imageUrl)


        /**
         * Creates Launcher for the Section from a section link.
         */
        @JvmStatic
        fun fromLink(sectionLink: ValidSectionLink, referringAd: Ad? = null, referringSection: Section? = null): SectionLauncher {
            // Unlike the drawer, search, TOC and section factories, this one does no user lookup
            // or non-subscribed registration.
            val section = Section.fromSectionLink(sectionLink)
            applyReferral(section, referringAd, referringSection)
            return SectionLauncher(section)
        }

        /**
         * Creates Launcher for the Section from a content drawer item.
         */
        @JvmStatic
        fun fromDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
            val userInstance = FlipboardManager.instance.user
            // The remote id is converted to a string for the lookup. A new Section is built and
            // registered only when the lookup returns null.
            val section = userInstance.getSectionByRemoteId(sectionItem.remoteid.toString()) ?: Section(sectionItem).also {
                userInstance.addNonSubscribedSection(it)
            }
            return SectionLauncher(section)
        }

        /**
         * Creates Launcher for the Section from a feed link object.
         */
        @JvmStatic
        fun fromFeedLink(sectionLink: FeedSectionLink): SectionLauncher {
            return fromFeedLinkWithReferral(sectionLink)
        }

        /**
         * Creates Launcher for the Section from a feed link object with usage of referring section/ad.
         */
        @JvmStatic
        fun fromFeedLinkWithReferral(sectionLink: FeedSectionLink, referringAd: Ad? = null, referringSection: Section? = null): SectionLauncher {
            // The feed link must convert to a valid section link; a null conversion result throws
            // here.
            return fromLink(sectionLink.toValidSectionLink()!!, referringAd, referringSection)
        }

        /**
         * Creates Launcher for the Section from a search result item.
         */
        fun fromSearchResult(searchResultItem: SearchResultItem): SectionLauncher {
            val userInstance = FlipboardManager.instance.user
            // Same lookup-or-register steps as fromDrawerItem, keyed on the search result's remote
            // id as a string.
            val section = userInstance.getSectionByRemoteId(searchResultItem.remoteid.toString()) ?: Section(searchResultItem).also {
                userInstance.addNonSubscribedSection(it)
            }
            return SectionLauncher(section)
        }

        /**
         * Creates Launcher for the Section from a TOC section.
         */
        fun create(tocSection: TocSection) = fromToc(tocSection)
        /**
         * createForSection and createForId forward to fromSection and fromSectionId.
         */
        fun createForSection(section: Section) = fromSection(section)
        fun createForId(sectionIdentifier: String) = fromSectionId(sectionIdentifier)

        fun fromToc(tocSection: TocSection): SectionLauncher {
            val userInstance = FlipboardManager.instance.user
            // Here the TOC entry's remote id is used for the lookup as it stands, without
            // conversion.
            val section = userInstance.getSectionByRemoteId(tocSection.remoteid) ?: Section(tocSection).also {
                userInstance.addNonSubscribedSection(it)
            }
            return SectionLauncher(section)
        }

        /**
         * Creates launcher for the [Section] and adds the section to non-subscribed sections if doesn't exist already
         */
        @JvmStatic
        fun fromSection(section: Section): SectionLauncher {
            val userInstance = FlipboardManager.instance.user
            // Registration is keyed on section.sectionId. If another section with that id is
            // already known, nothing is registered, but the passed instance is still the one
            // wrapped.
            if (userInstance.getSectionByRemoteId(section.sectionId) == null) {
                userInstance.addNonSubscribedSection(section)
            }
            return SectionLauncher(section)
        }

        /**
         * Creates launcher for the Section from a section id.
         */
        @JvmStatic
        fun fromSectionId(sectionId: String): SectionLauncher {
            // Uses every default of fromSectionFull: no feed type, title, image, referral or
            // additional usage, and the default service.
            return fromSectionFull(sectionId)
        }

        /**
         * Creates Launcher for the Section with the related details needed to create an empty section.
         */
        @JvmStatic
        fun fromSectionDetails(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): SectionLauncher {
            return fromSectionFull(sectionId, feedType, title, service, imageUrl)
        }

        /**
         * Creates Launcher for the Section with the related details and referring variables.
         */
        @Suppress("KDocMissingDocumentation")
        @JvmStatic
        fun fromSectionWithReferral(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, referringAd: Ad?, referringSection: Section?): SectionLauncher {
            // Passes additionalUsage explicitly as null.
            return fromSectionFull(sectionId, feedType, title, service, imageUrl, referringAd, referringSection, null)
        }

        /**
         * Creates Launcher for the Section using the available fields.
         */
        @Suppress("KDocMissingDocumentation")
        @JvmStatic
        fun fromSectionFull(sectionId: String, feedType: String? = null, title: String? = null, service: String? = "flipboard", imageUrl: String? = null, referringAd: Ad? = null, referringSection: Section? = null, additionalUsage: Map<String, Any>? = null): SectionLauncher {
            // The Section comes from the user's getSectionById rather than from the
            // register-if-missing steps used by fromSection.
            val section = FlipboardManager.instance.user.getSectionById(sectionId, feedType, title, service, imageUrl, false)
            applyReferral(section, referringAd, referringSection)
            // This is called even when additionalUsage is null, and the null is passed through.
            section.setAdditionalUsage(additionalUsage)
            return SectionLauncher(section)
        }

        /**
         * Creates Launcher for the Section using provided details.
         */
        fun fromSidebar(sectionId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?, items: List<FeedItem> = emptyList()): SectionLauncher {
            val userInstance = FlipboardManager.instance.user
            val existingSection = userInstance.getSectionByRemoteId(sectionId)
            // An existing section with this remote id is preferred; the sidebar and items are used
            // only when a new Section is built. fromSection then registers that new one.
            return fromSection(existingSection ?: Section(sectionId, feedType, title, items, sidebar))
        }

        /**
         * An ad referral sets three fields together: ad id, referral type and metric values. A
         * referring section sets only its id. Either argument may be null, and then nothing from
         * it is set; fromLink(link, ad, null), for example, sets only the ad fields.
         */
        private fun applyReferral(section: Section, referringAd: Ad?, referringSection: Section?) {
            if (referringAd != null) {
                section.setReferringAdId(referringAd.ad_id)
                section.setReferringAdType(UsageEventFactory.referralTypeFor(referringAd))
                section.setReferringAdMetricValues(referringAd.metricValues)
            }
            if (referringSection != null) {
                section.setReferringSectionId(referringSection.sectionId)
            }
        }
    }
}
