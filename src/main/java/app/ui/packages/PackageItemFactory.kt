/*
 * Maps one feed item to the package model the section feed renders, or to null when nothing fits.
 * Activity items are first swapped for the item they refer to. Recommended groups become topic or
 * magazine cards and section covers become headers. Every other item becomes either a caption
 * status that embeds it or a standalone row chosen by its type.
 */
package app.ui.packages

import ads2.FediverseServices
import ads2.logNonFatal
import app.feed.AbstractVideoItem
import app.feed.ActivityItem
import app.feed.AlbumItem
import app.feed.AudioItem
import app.feed.ValidItem
import app.feed.GalleryItem
import app.feed.GroupItem
import app.feed.ImageItem
import app.feed.SectionCoverItem
import app.feed.SectionItem
import app.feed.StatusItem
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section

object PackageItemFactory {
    fun createPackageItem(
        size: ValidItem.DisplaySize,
        validItem: ValidItem<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        width: Int,
        height: Int,
        groupItem: GroupItem<FeedItem>?,
        number: Int?,
        shouldSuppressMagazineSectionCoverImage: Boolean
    ): BasePackageItem? {
        var item: ValidItem<FeedItem> = validItem

        // All checks below see the referred item, not the activity wrapper.
        if (item is ActivityItem<*>) {
            item = (item as ActivityItem<FeedItem>).refersTo
        }

        val isInGroup = groupItem != null

        val captionItem = item.captionItem

        // Only recommended groups return here; other groups fall through to the checks below.
        if (item is GroupItem<*>) {
            if (item.isRecommended) {
                val items = ArrayList<SectionItem<*>>()

                for (child in item.items) {
                    if (child is SectionItem<*>) {
                        items.add(child)
                    }
                }

                val filtered = ArrayList<SectionItem<*>>()
                // filter out sections the user already follows, since they're not recommended!
                for (sectionItem in items) {
                    val user = FlipboardManager.instance.user
                    val subscribedSection = user.getSectionById(sectionItem.sectionLink.remoteId)
                    // A section is skipped only if the user has it by remote id and follows it;
                    // sections the user does not have stay in the list.
                    if (subscribedSection != null && subscribedSection.isFollowing()) {
                        continue
                    }
                    filtered.add(sectionItem)
                }

                val children = filtered.map { SectionPackageItem(it as SectionItem<FeedItem>, false) }
                // An empty list, or any group type other than these two, yields no item.
                return when {
                    children.isEmpty() -> null
                    item.groupType == "recommendedTopics" -> FranchiseCardItem(item as GroupItem<FeedItem>, children)
                    item.groupType == "recommendedMagazines" -> RecommendedMagazinesItem(item as GroupItem<FeedItem>, children)
                    else -> null
                }
            }
        }

        if (item is SectionCoverItem<*>) {
            val coverItem = item as SectionCoverItem<FeedItem>
            // Only a non-curated section without an NGL config gets the magazine cover. Otherwise
            // the curator flag needs a curated section and a signed-in user, and a section with a
            // parent gets the condensed header.
            if (!section.isCurated() && nglFeedConfig == null) {
                return MagazineCoverItem(coverItem, shouldSuppressMagazineSectionCoverImage)
            } else {
                val isCurator = section.isCurated() && !FlipboardManager.instance.user.isAnonymous()

                return if (parentSection != null) {
                    CondensedPackageHeaderItem(coverItem, isCurator)
                } else {
                    FeedHeaderPackageItem(coverItem, isCurator, nglFeedConfig?.hideHeaderBrackets ?: false)
                }
            }
        }

        // the item is shown inside its caption status, unless it is that status itself
        val hasContent = captionItem != null
                && !(isInGroup && item.service !in FediverseServices.serviceNames)
                && (
                item is GalleryItem<*>
                        || (item.legacyItem as FeedItem).remoteServiceItemID !=
                        (captionItem!!.legacyItem as FeedItem).findOriginal().remoteServiceItemID
                )

        // hasContent needs a caption, and inside a group only fediverse items keep it. Galleries
        // skip the id test, while other items pass only if their remote id differs from that of
        // the caption's original. Example: a grouped image from a non-fediverse service with a
        // caption is rendered standalone.
        if (!hasContent) {
            if (item is SectionItem<*>) {
                // The storyboard layout is used for any size except Small and Medium, including
                // Undefined.
                if (item.isStoryboardSection && size != ValidItem.DisplaySize.Small && size != ValidItem.DisplaySize.Medium) {
                    return StoryboardItemViewModel(item as SectionItem<FeedItem>, isInGroup)
                }
                return SectionPackageItem(item as SectionItem<FeedItem>, isInGroup)
            }

            // status update item
            if (item is StatusItem<*>) {
                // The item's own style wins; the group's style is only a fallback.
                val style = item.style ?: groupItem?.style
                if ("intro" == style) {
                    return IntroRow(item as StatusItem<FeedItem>)
                }
                return StatusPackageItem(item as StatusItem<FeedItem>, (item as StatusItem<FeedItem>).contentItem, size, number, isInGroup)
            }

            // The item is of a media type
            if (item is ImageItem<*>) {
                return PackageImageItem(item as ImageItem<FeedItem>, size, isInGroup, width, height)
            }
            if (item is AbstractVideoItem<*>) {
                return VideoPackageItem(item as AbstractVideoItem<FeedItem>, size, isInGroup)
            }

            // Special items like a gallery
            if (item is AudioItem<*> || item is AlbumItem<*> || item is GalleryItem<*>) {
                return FeedItemModel(item as ValidItem<FeedItem>, size, number, isInGroup, width, height)
            }

            // Unhandled kinds are reported through logNonFatal and produce no item.
            logNonFatal(IllegalArgumentException("Couldn't create package item for item of type " + item::class.java))
            return null
        }

        // The item is embedded in its caption status
        val statusItem = captionItem!!

        return StatusPackageItem(statusItem, item, size, number, isInGroup)
    }


}
