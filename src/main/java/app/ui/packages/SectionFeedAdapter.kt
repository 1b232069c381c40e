/*
 * Builds and maintains the flat row list that a RecyclerView shows for one section: feed items,
 * headers, covers, dividers, see-more rows, action rows and ads. Items enter through insertItem,
 * which may hold back a section cover or the first home-carousel items. They then reach
 * addFeedItem, which expands groups through addItemsFor and createItem and reports each batch with
 * one range notification, while flushPending releases anything still held and appends the actions
 * row. placeAd, getSourceUrls and buildBrandSafetyData all start from findAdInsertIndex, which
 * walks rows from the ad manager's last placed index, and buildBrandSafetyData marks the rows that
 * findAdInsertIndex later requires for brand-safety ads. The items list is shared by the adapter
 * callbacks and DividerDecoration, so every change to it is paired with a notify call at the same
 * positions, and reset clears all of this state together.
 */
package app.ui.packages

import ads2.ActionHandler
import ads.reporting.AdRequestHelper
import ads.reporting.BrandSafetyTargetingKeys
import ads.reporting.is300x250Mraid
import ads.reporting.is300x600Mraid
import ads.reporting.is360x470Mraid
import ads.reporting.releaseAdView
import ads.reporting.shouldApplyBrandSafety
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import app.feed.AuthorCore
import app.feed.ValidItem
import app.feed.FeedItemCore
import app.feed.GroupItem
import app.feed.SectionCoverItem
import app.feed.SectionItem
import flipboard.core.R
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.ComposeItemViewHolder
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.AdManager.PlacedAd
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import flipboard.util.Logger
import app.prefs.ViewUtils

/**
 * Flattens the section's ValidItem entries into PackageItem rows, adding headers, covers, dividers
 * and ads. All positions refer to items.
 */
class SectionFeedAdapter(
    private val context: Context,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: TopicSpaceController.ParcelHolder?,
    private val actionHandler: ActionHandler,
    private val adEventHandler: SectionLayout.AdEventHandler,
    private val nglFeedConfig: NglFeedConfig?,
    private val isInHomeCarousel: Boolean,
    private val recyclerViewWidth: Int,
    private val recyclerViewHeight: Int,
    private val sectionViewUsageTracker: SectionViewUsageTracker,
) : RecyclerView.Adapter<PackageViewHolder>() {

    companion object {
        /**
         * Default display size; defaultItemSize below is a getter that returns this same value.
         */
        val defaultSize = ValidItem.DisplaySize.Large
        val defaultItemSize get() = defaultSize

        const val MAX_CACHED_ITEMS = 8
        /**
         * Shared logger. Every log call below first checks isEnabled, so message strings are only
         * built when logging is on, and tags the message with the logger's name unless it is the
         * main logger.
         */
        private val logger = Logger.create("curated package")

        /**
         * Decodes a view type number through its ViewType ordinal, so a number outside the enum
         * throws. Dividers, group headers, no-ad rows and see-more rows return false, and every
         * other type returns true. The when has no else branch, so a new ViewType entry fails to
         * compile until it is sorted in here.
         */
        fun isContentViewType(viewType: Int): Boolean {
            return when (ViewType.entries[viewType]) {
                ViewType.DIVIDER -> false

                ViewType.FEED_HEADER_MAGAZINE,
                ViewType.FEED_HEADER_PACKAGE,
                ViewType.FEED_HEADER_PACKAGE_CONDENSED,
                ViewType.FEED_HEADER_PROFILE,
                ViewType.FEED_HEADER_TOPIC,
                ViewType.FEED_HEADER_COMMUNITY,
                ViewType.FEED_ACTIONS,
                ViewType.FRANCHISE_CAROUSEL,
                ViewType.FRANCHISE_SINGLE,
                -> true

                ViewType.GROUP_HEADER -> false

                ViewType.ITEM_HOME_CAROUSEL_COVER,
                ViewType.ITEM_INTRO,
                ViewType.ITEM_SECTION,
                ViewType.ITEM_SECTION_STORYBOARD,
                ViewType.ITEM_POST_SMALL,
                ViewType.ITEM_POST_MEDIUM,
                ViewType.ITEM_POST_LARGE,
                ViewType.ITEM_POST_FULL_PAGE,
                ViewType.ITEM_STATUS_SMALL,
                ViewType.ITEM_STATUS_MEDIUM,
                ViewType.ITEM_STATUS_SECTION,
                ViewType.ITEM_STATUS_COMPOSE,
                ViewType.ITEM_VIDEO_SMALL,
                ViewType.ITEM_VIDEO_MEDIUM,
                ViewType.ITEM_IMAGE,
                ViewType.ITEM_IMAGE_FULL_PAGE,
                ViewType.AD_MRAID,
                ViewType.AD_VAST,
                ViewType.AD_CONSTRUCTED_NATIVE,
                ViewType.AD_CONSTRUCTED_NATIVE_DFP,
                ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD,
                ViewType.AD_SHADOW,
                ViewType.AD_MRAID_FULL_PAGE,
                -> true

                ViewType.AD_NO_AD -> false

                ViewType.SPONSOR_HEADER,
                ViewType.HIDDEN_ITEM,
                -> true

                ViewType.SEE_MORE -> false

                ViewType.RECOMMENDED_TOPICS_CARD,
                ViewType.RECOMMENDED_MAGAZINES_CARD,
                -> true
            }
        }

        /**
         * Row kinds. getItemViewType hands RecyclerView each entry's ordinal, and
         * onCreateViewHolder and isContentViewType turn it back with entries. The order of the
         * entries therefore defines the numbers, and all three places must stay consistent.
         */
        enum class ViewType {
            DIVIDER,

            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_STATUS_COMPOSE,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            RECOMMENDED_MAGAZINES_CARD,
            RECOMMENDED_TOPICS_CARD,

            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,

            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE,
        }
    }

    /**
     * Section cover held back by insertItem until the next item arrives, so that item can decide
     * pendingItemIsMain before the cover row is created; flushPending adds it if no item follows.
     */
    private var pendingItem: SectionCoverItem<FeedItem>? = null
    /**
     * True when the item right after the held cover is the cover's main item. createItem passes
     * the current value to every row it builds, and the value stays until the next held cover is
     * released or reset runs.
     */
    private var pendingItemIsMain: Boolean = false
    /**
     * In a home carousel, true while the first items are still buffered in pendingItems to decide
     * whether they become a single carousel cover row.
     */
    private var collectingInitialItems = true
    /**
     * Row index of the first plain item (not a group, not a cover), or -1 until one is added;
     * numbering for nglFeedConfig.numberFirst10Items counts from here.
     */
    private var firstGroupIndex = -1
    private val dividerDecoration = DividerDecoration()
    /**
     * Adapter rows in display order. Positions in every notify call, in the decoration and in the
     * ad indices from adManager refer to this list.
     */
    private val items = mutableListOf<PackageItem>()
    /**
     * Home-carousel candidates, at most three. insertItem buffers them, and insertItem or
     * flushPending releases them as ordinary rows when no carousel cover is built.
     */
    private val pendingItems = mutableListOf<ValidItem<FeedItem>>()
    /**
     * Spacing for standalone rows and full-page boundaries, read once from resources; the thinner
     * package_divider_height is read in DividerDecoration.
     */
    private val thickDividerHeight: Int = context.resources.getDimensionPixelSize(R.dimen.package_divider_height_thick)

    /**
     * Appends a row, first adding a DividerItem only when both the new row and the current last
     * row are full-page; for example, two full-page posts in a row become post, divider, post. Row
     * counts returned by callers include only the item, but addFeedItem notifies by the size
     * difference, which includes such dividers.
     */
    private fun addWithDivider(item: PackageItem) {
        if (item.isFullPage) {
            val last = items.lastOrNull()
            if (last != null && last.isFullPage) {
                items += DividerItem()
            }
        }

        items += item
    }

    /**
     * Appends the rows for one feed item. On the first item it adds a sponsor header first, then
     * either a cover (top-level sections with nglFeedConfig or a cover) or a section header. z is
     * called only when something was added, and gets the old size and the rows added, dividers
     * included.
     */
    private fun addFeedItem(item: ValidItem<FeedItem>) {
        // Size before this call. Zero means this is the first row, which triggers the sponsor
        // header, cover and section-header handling; the value is also the start of the range
        // notified at the end.
        val originalSize = items.size
        var changeCount = 0

        // A sponsor header goes above everything else, and only while the list is still empty.
        if (originalSize == 0) {
            changeCount += findSponsorHeaderCount(section)
        }

        // Both flags use originalSize, so they still hold after a sponsor header was just added. A
        // cover item can only reach the branch below through the nglFeedConfig case, because
        // isSectionCoverSection excludes covers.
        val isHeroVideoSection = originalSize == 0 && nglFeedConfig != null
        val isSectionCoverSection = originalSize == 0 && section.hasCoverItem() && item !is SectionCoverItem<*>

        // Only top-level sections (no parentSection) get a cover; subsections fall through to the
        // section header path.
        if (parentSection == null && (isHeroVideoSection || isSectionCoverSection)) {
            // Each header field is null when nglFeedConfig is absent or lacks that field, and the
            // elvis operators below then keep the cover's or the section's own value.
            val headerImage = nglFeedConfig?.headerImageURL?.let {
                ValidImage.create(null, null, it)
            }

            val headerAuthor = nglFeedConfig?.headerAuthorRemoteId?.let {
                ValidSectionLink(it)
            }

            val headerAuthorImage = nglFeedConfig?.headerAuthorAvatarURL?.let {
                ValidImage.create(null, it)
            }

            // Type erasure only allows a check against SectionCoverItem<*>, so the cast to
            // FeedItem is unchecked.
            if (item is SectionCoverItem<*>) {
                @Suppress("UNCHECKED_CAST")
                val sectionCoverItem = item as SectionCoverItem<FeedItem>

                // The incoming cover is copied with nglFeedConfig values taking precedence field
                // by field, and only the copy is added.
                val coverItem = sectionCoverItem.copy(
                    image = headerImage ?: sectionCoverItem.image,
                    description = nglFeedConfig?.headerDescription ?: sectionCoverItem.description,
                    author = sectionCoverItem.author.copy(
                        authorDisplayName = nglFeedConfig?.headerAuthorName ?: sectionCoverItem.authorDisplayName,
                        authorSectionLink = headerAuthor ?: sectionCoverItem.authorSectionLink,
                        authorImage = headerAuthorImage ?: sectionCoverItem.authorImage,
                    )
                )

                changeCount += addItemsFor(items, coverItem)
            } else {
                // No cover item arrived, so a synthetic cover is built from section metadata.
                // Author name, description, author link and image each fall back from
                // nglFeedConfig to the section, and the actual item is added after the cover.
                val headerAuthorName = nglFeedConfig?.headerAuthorName ?: section.getAuthorDisplayName()
                val coverItem = SectionCoverItem(
                    FeedItemCore(
                        "synthetic-section-cover",
                        null,
                        FeedItem().apply {
                            type = "synthetic-section-cover"
                            authorDisplayName = headerAuthorName
                        },
                        null,
                        false,
                        null,
                        null,
                        "default",
                        null,
                        null,
                        null,
                        false,
                    ),
                    section.getSectionId(),
                    section.getTitle().orEmpty(),
                    headerImage,
                    null,
                    nglFeedConfig?.headerDescription ?: section.getInfo().description,
                    AuthorCore(
                        authorDisplayName = headerAuthorName,
                        authorSectionLink = headerAuthor ?: section.getAuthorUserId()?.let {
                            // Without a configured author link, one is built from the section's
                            // author user id and service; with no author id the link stays null.
                            ValidSectionLink(
                                Section.buildUserRemoteId(it, section.getAuthorService()),
                            )
                        },
                        authorImage = headerAuthorImage ?: section.getMeta().authorImage?.toValidImage(),
                        authorUsername = section.getMeta().authorUsername,
                    ),
                )

                // Cover first, then the item, so both rows are counted and notified in this one
                // call.
                changeCount += addItemsFor(items, coverItem)
                changeCount += addItemsFor(items, item)
            }
        } else {
            // Rows in a home carousel get no section header. Otherwise the parent section's header
            // is preferred, and addSectionHeader may add nothing for section kinds it does not
            // handle.
            if (originalSize == 0 && !isInHomeCarousel) {
                changeCount += addSectionHeader(parentSection ?: section)
            }

            changeCount += addItemsFor(items, item)
        }

        // One range notification covers the sponsor header, cover or header, the item's rows and
        // any dividers from addWithDivider, because the count is taken from the size change.
        // Example: an empty list plus a sponsor header, a synthetic cover and one post gives
        // notifyItemRangeInserted(0, 3).
        if (changeCount > 0) {
            notifyItemRangeInserted(originalSize, items.size - originalSize)
        }
    }

    /**
     * Appends the rows for one top-level item and returns how many rows it added, not counting
     * dividers. Every caller passes the adapter's own list, which addWithDivider also appends to
     * directly.
     */
    private fun addItemsFor(items: MutableList<PackageItem>, item: ValidItem<FeedItem>): Int {
        var insertCount = 0

        // Recommended groups are not expanded; like any non-group item, they go through the
        // single-item path below.
        if (item is GroupItem<FeedItem> && !item.isRecommended) {
            // Only SectionItem children count towards the carousel and gateway choices; other
            // children play no part in that decision.
            val sectionItems = item.items.mapNotNull { it as? SectionItem<FeedItem> }
            when {
                // Several section children in a carousel-style group collapse into one row, added
                // with no divider check; none of the children is added separately.
                sectionItems.size > 1 && item.recommendedTypes == "carousel" -> {
                    items += CarouselPackageItem(item, sectionItems)
                    return 1
                }

                // A single section child in a package section becomes one gateway row in the same
                // way.
                sectionItems.size == 1 && section.isPackage() -> {
                    items += SingleGatewayItem(item, sectionItems.single())
                    return 1
                }

                // A styled group gets a header row and still expands its children below; a group
                // that matches none of these cases expands without a header.
                !item.style.isNullOrBlank() -> {
                    insertCount += 1
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.getTitle()}] + ${items.size} (GroupHeader: ${item.style})"
                        )
                    }
                    items += GroupHeaderItem(item)
                }
            }

            // position counts only rows actually created, so hidden children and children for
            // which createItem returns null leave no gap in the numbering.
            var position = 1
            item.items.forEachIndexed { index, part ->
                if (!section.isItemHidden(part.legacyItem)) {
                    // Size falls back from the child's preference to the group's, then to Large
                    // for the first child and Small for the rest. index is the raw child index, so
                    // if child 0 is hidden, child 1 still gets Small. Example: with no
                    // preferences, children A, B and C get Large, Small and Small.
                    val size: ValidItem.DisplaySize = part.preferredSize
                        ?: item.preferredSize
                        ?: when (index) {
                            0 -> ValidItem.DisplaySize.Large
                            else -> ValidItem.DisplaySize.Small
                        }

                    // Numbers are passed only for numbered groups; for example, children A
                    // (hidden), B and C are numbered 1 and 2.
                    val position1 = if (item.isNumbered) position else null
                    val holder = createItem(
                        size,
                        part,
                        item,
                        position1
                    )

                    if (holder != null) {
                        if (logger.isEnabled) {
                            Log.d(
                                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                ("[${section.getTitle()}] + ${items.size} (${holder::class.java.simpleName}" +
                                        (if (holder is FeedPackageItem) ": ${holder.item.itemType}" else "") + ")")
                            )
                        }

                        addWithDivider(holder)
                        insertCount++
                        position++
                    }
                }
            }

            // The see-more row is appended directly, without the full-page divider check.
            if (item.seeMoreLink != null) {
                items += SeeMoreItem(item)
                insertCount++
            }
        } else {
            // The first plain item fixes firstGroupIndex at the current size, which is the index
            // its row takes unless addWithDivider puts a divider before it.
            if (firstGroupIndex == -1 && item !is SectionCoverItem<*>) {
                firstGroupIndex = items.size
            }

            // Numbering covers row indices firstGroupIndex through firstGroupIndex + 9, and the
            // number is the row offset plus one, so headers or dividers added in between also use
            // up numbers. Example: with firstGroupIndex 2, the item gets number 1 at size 2 and
            // number 10 at size 11; at size 12 it is not numbered.
            val isFirst10Numbered = nglFeedConfig?.numberFirst10Items == true && firstGroupIndex != -1 &&
                    (items.size < firstGroupIndex + 10)
            val position1 = if (isFirst10Numbered) 1 + items.size - firstGroupIndex else null

            // With numbering on, the item's own preferred size is ignored: numbered rows are Large
            // and all later ones Small. Otherwise the preferred size is used, or Undefined when
            // none is set.
            val size = if (nglFeedConfig?.numberFirst10Items == true) {
                if (isFirst10Numbered) ValidItem.DisplaySize.Large else ValidItem.DisplaySize.Small
            } else {
                item.preferredSize ?: ValidItem.DisplaySize.Undefined
            }

            val holder = createItem(
                size,
                item,
                null,
                position1
            )

            if (holder != null) {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        ("[${section.getTitle()}] + ${items.size} (${holder::class.java.simpleName}" +
                                (if (holder is FeedPackageItem) ": ${holder.item.itemType}" else "") + ")")
                    )
                }

                addWithDivider(holder)
                insertCount++
            }
        }

        return insertCount
    }

    /**
     * Adds at most one header row and returns 1 if it did, 0 otherwise. The checks run in order,
     * so a section that is both a profile and a topic gets the profile header. The parameter
     * shadows the section field, so the checks and the log use the section passed in.
     */
    private fun addSectionHeader(section: Section): Int {
        return when {
            section.isProfile() -> {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.getTitle()}] + ${items.size} (ProfileFeedHeader)"
                    )
                }

                addWithDivider(ProfileHeaderItem())
                1
            }

            // && binds tighter than ||, so any topic qualifies, while a topic feed qualifies only
            // when it is not a subsection. The row is built from the adapter's parentSection and
            // subsections, not from the parameter.
            section.isTopic() || section.isTopicFeed() && !section.isSubsection() -> {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.getTitle()}] + ${items.size} (TopicFeedHeader)"
                    )
                }

                addWithDivider(TopicSubsectionsItem(parentSection, subsections))
                1
            }

            section.isCommunity() -> {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.getTitle()}] + ${items.size} (CommunityFeedHeader)"
                    )
                }

                addWithDivider(CommunityHeaderRow())
                1
            }

            else -> 0
        }
    }

    /**
     * Adds a sponsor header and returns 1 when the section's sponsored author has a non-blank
     * display name; otherwise it returns 0 and adds nothing. The takeIf has already ensured the
     * name is non-null where it is read with !!.
     */
    private fun findSponsorHeaderCount(section: Section): Int {
        return section.getMeta().sponsoredAuthor
            ?.takeIf {
                val name = it.authorDisplayName
                name != null && name.isNotBlank()
            }
            ?.let { sponsoredAuthor ->
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.getTitle()}] + ${items.size} (SponsorHeader)"
                    )
                }

                addWithDivider(
                    SponsorHeaderItem(
                        sponsoredAuthor.authorDisplayName!!,
                        sponsoredAuthor.authorImage?.toValidImage(),
                    )
                )

                1
            } ?: 0
    }

    /**
     * Central row factory for feed items. A null result for a home-carousel cover is treated by
     * every caller as nothing added. Otherwise PackageItemFactory decides the row type from the
     * section, the sizes and the value pendingItemIsMain holds at call time. The defaultSize
     * parameter shadows the companion's defaultSize.
     */
    private fun createItem(
        defaultSize: ValidItem.DisplaySize,
        item: ValidItem<FeedItem>,
        group: GroupItem<FeedItem>? = null,
        number: Int? = null,
    ): PackageItem? {
        if (isInHomeCarousel && item is SectionCoverItem<*>) {
            // Cover items are not shown in a home carousel.
            return null
        }
        return PackageItemFactory.createPackageItem(
            defaultSize,
            item,
            section,
            parentSection,
            nglFeedConfig,
            recyclerViewWidth,
            recyclerViewHeight,
            group,
            number,
            pendingItemIsMain,
        )
    }

    /**
     * Removes rows at the given adapter positions, notifying RecyclerView after each single
     * removal so its positions track the list step by step.
     */
    fun removeIndices(indices: Set<Int>) {
        // Descending order keeps the remaining, smaller indices valid while larger ones are
        // removed; indices at or beyond the current size are ignored.
        indices.sortedDescending().forEach { index ->
            if (index < items.size) {
                val prevPrevItem = items.getOrNull(index - 1)
                val prevItem = items.getOrNull(index - 1)

                if (prevPrevItem != null && prevPrevItem !is DividerItem && prevItem is DividerItem) {
                    items.removeAt(index - 1)
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.getTitle()}] - ${index - 1} (removing DividerItem)"
                        )
                    }
                    notifyItemRemoved(index - 1)
                }

                // remove the actual item
                val removedPackageItem = items.removeAt(index)
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.getTitle()}] - $index (removing ${removedPackageItem.javaClass.simpleName})"
                    )
                }
                notifyItemRemoved(index)

                // then remove a divider that was directly above the removed item
                if (prevPrevItem != null && prevPrevItem is DividerItem) {
                    items.removeAt(index - 1)
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.getTitle()}] - ${index - 1} (removing DividerItem)"
                        )
                    }
                    notifyItemRemoved(index - 1)
                }
            }
        }
    }

    /**
     * Releases everything insertItem is still holding, in order: first the held cover, without
     * updating pendingItemIsMain, then any buffered home-carousel items as ordinary rows, since
     * fewer than three never form a carousel cover. The actions row is appended last, so this call
     * belongs after the final insertItem.
     */
    fun flushPending() {
        pendingItem?.let { addFeedItem(it) }
        pendingItem = null
        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach { pendingItem -> addFeedItem(pendingItem) }
            pendingItems.clear()
        }
        // An empty section outside a home carousel still gets its header; notifyItemInserted(0)
        // only runs when a header was actually added.
        if (items.isEmpty() && !isInHomeCarousel) {
            if (addSectionHeader(parentSection ?: section) > 0) notifyItemInserted(0)
        }

        addPackageActions()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun reset() {
        items.clear()
        pendingItems.clear()
        collectingInitialItems = true
        pendingItem = null
        pendingItemIsMain = false
        firstGroupIndex = -1
        dividerDecoration.clearPositions()
        notifyDataSetChanged()
    }

    /**
     * Collects up to adInsertionRangeNgl source URLs from the rows around the next ad slot.
     * Scanning starts at the row before the slot, the one an ad would follow; a result of -1 from
     * findAdInsertIndex clamps to 0, so the whole list is scanned. Only CarouselItemBase rows
     * contribute, and items without a source URL are skipped rather than counted. Example: with
     * range 3, rows yielding [u1, null] and [u2, u3] give u1, u2, u3.
     */
    fun getSourceUrls(lastShownItemIndex: Int): List<String> {
        val concurrentItemSafetyListSize = AdRequestHelper.adInsertionRangeNgl
        val nextAdPlacementIndex = findAdInsertIndex(lastShownItemIndex)
        return items.subList((nextAdPlacementIndex - 1).coerceAtLeast(0), items.size)
            .mapNotNull<PackageItem, List<ValidItem<FeedItem>?>> { packageItem ->
                when (packageItem) {
                    is CarouselItemBase -> when (packageItem) {
                        is HasContentItems -> {
                            // HasContentItems is tested before FeedPackageItem, so a row that is
                            // both contributes its content items.
                            packageItem.contentItems
                        }

                        is FeedPackageItem -> {
                            listOf(packageItem.item)
                        }

                        is StoryboardItemBase -> {
                            listOf(packageItem.feedItem.toValidItem())
                        }

                        else -> {
                            null
                        }
                    }

                    else -> {
                        null
                    }
                }
            }.flatten()
            .mapNotNull { it?.legacyItem?.sourceURL }
            .take(concurrentItemSafetyListSize)
    }

    /**
     * Returns the items of the visible range, extended by [extraItemsThreshold] on each side.
     */
    fun getItemsAround(extraItemsThreshold: Int = 0): List<PackageItem> {
        // Returns a subList view backed by items, not a copy (see getItemsCopy). With no laid-out
        // rows the layout manager reports -1, which clamps to 0, so the first row is still
        // returned. Example: with threshold 2 and rows 5 to 8 visible in a list of 10, rows 3 to 9
        // are returned.
        val size = itemCount
        if (size == 0) {
            return listOf()
        }

        val minIndex = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, size - 1)
        val maxIndex = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, size - 1)

        return items.subList(minIndex, maxIndex + 1)
    }

    /**
     * Entry point for each new feed item. Hidden items are dropped, and in a home carousel so are
     * cover items. The first home-carousel items are buffered, and a section cover is kept in
     * pendingItem until the next item arrives; every other item goes to addFeedItem.
     */
    fun insertItem(item: ValidItem<FeedItem>) {
        if (section.isItemHidden(item.legacyItem)) {
            return
        }
        if (isInHomeCarousel && item is SectionCoverItem<*>) {
            return
        }
        // Home-carousel buffering: each item is buffered, and the first ineligible one releases
        // the whole buffer, itself included, as ordinary rows and ends buffering. Three eligible
        // items in a row become one HomeCarouselCoverItem instead. Example: eligible A and B
        // followed by ineligible C add rows A, B and C, while eligible A, B and C add a single
        // cover row.
        if (isInHomeCarousel && collectingInitialItems && pendingItems.size < 3) {
            pendingItems += item
            if (!HomeCarouselCoverItem.isEligible(item)) {
                // Not eligible for the carousel cover: add the pending items directly.
                pendingItems.forEach {
                    addFeedItem(it)
                }
                pendingItems.clear()
                collectingInitialItems = false
                return
            }
            if (pendingItems.size == 3) {
                val insertIndex = items.size
                // The cover row is added without addFeedItem, so later addFeedItem calls see a
                // non-empty list and add no sponsor header, cover or section header.
                addWithDivider(HomeCarouselCoverItem(pendingItems.toList()))
                notifyItemInserted(insertIndex)
                collectingInitialItems = false
                pendingItems.clear()
            }
            return
        }
        // Only sections that declare a cover hold a cover item back; in other sections a cover
        // item is added like any other item.
        if (section.hasCoverItem() && item is SectionCoverItem<*>) {
            @Suppress("UNCHECKED_CAST")
            pendingItem = item as SectionCoverItem<FeedItem>
            return
        }
        // The held cover is released before the current item, after recording whether this item is
        // the cover's main item; the comparison is by id.
        pendingItem?.let {
            pendingItemIsMain = it.legacyItem.mainItem?.id == item.id
            addFeedItem(it)
        }
        pendingItem = null
        addFeedItem(item)
    }

    /**
     * Creates a package item for [item] and inserts it at [index].
     */
    fun insertItemAt(item: ValidItem<FeedItem>, index: Int) {
        // Goes straight to createItem with a Large default, so no divider is placed next to
        // full-page rows and the numbering state is left alone; nothing is inserted or notified
        // when createItem returns null. index must lie within 0..itemCount for the list insert.
        val size = item.preferredSize
        val holder = createItem(size ?: ValidItem.DisplaySize.Large, item)
        if (holder != null) {
            items.add(index, holder)
            notifyItemInserted(index)
            logger.info("Successfully inserted an item at $index.")
        }
    }

    /**
     * Returns the first row whose own item has itemId, or which holds a content item with that id,
     * or -1 when no row matches; a row that holds the id only as a content item still reports its
     * own position.
     */
    fun indexOfItem(itemId: String): Int {
        for ((index, item) in items.withIndex()) {
            if (item is FeedPackageItem && item.item.id == itemId) {
                return index
            }
            if (item is HasContentItems) {
                val correspondingSubitem: ValidItem<FeedItem>? = item.contentItems.firstOrNull { it.id == itemId }
                if (correspondingSubitem != null) {
                    return index
                }
            }
        }
        return -1
    }

    // Returns the index after the first ad-safe item that may receive an ad, or -1.
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null): Int {
        // adText only labels log lines: a non-null ad means placeAd is calling, and null means an
        // ad request is being prepared.
        val adText = if (ad != null) {
            "Placing Ad"
        } else {
            "Requesting Ad"
        }

        // Scanning starts at adManager's last placed ad index, with negative values clamped to 0,
        // and n accumulates content items from there.
        val numAdsPlaced = adManager.getLastPlacedAdIndex()
        val visibleSectionItemCount = adManager.getItemsBeforeNextAd(section.getSectionId())
        var i = numAdsPlaced.coerceAtLeast(0)
        var n = 0
        while (i < itemCount) {
            val itemToCheck = items[i]
            // n includes the current row's own content before the checks, so a row can complete
            // the required run by itself.
            n += itemToCheck.contentItemCount()

            // if this is an item which could safely receive an ad
            if (itemToCheck is DividerItemBase) {
                // Only DividerItemBase rows are candidates. A candidate is passed over until n
                // reaches getItemsBeforeNextAd for this section, and the ad would go directly
                // after it, at i + 1.
                if (n < visibleSectionItemCount) {
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.getTitle()}] [$adText] found ad safe item at $i, current count: $n"
                        )
                    }
                } else {
                    val nextIndex = i + 1

                    val nextItem = items.getOrNull(nextIndex)
                    // Placing between two grouped Pinnable rows would split the group, so the
                    // search moves on.
                    if (itemToCheck is Pinnable && itemToCheck.isInGroup && nextItem is Pinnable && nextItem.isInGroup) {
                        if (logger.isEnabled) {
                            Log.d(
                                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                "[${section.getTitle()}] [$adText] found ad safe item at $i, " +
                                        "cannot place ad at $nextIndex because it's inside a group"
                            )
                        }
                    } else if (nextIndex <= lastShownItemIndex) {
                        if (logger.isEnabled) {
                            Log.d(
                                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                "[${section.getTitle()}] [$adText] found ad safe item at $i, " +
                                        "cannot place ad at $nextIndex because user has seen up to $lastShownItemIndex"
                            )
                        }
                    } else {
                        // Brand safety only blocks placement when an actual ad that needs it is
                        // being placed; for requests (ad null) adEligible is false. Such an ad may
                        // only follow a row that buildBrandSafetyData has marked as checked.
                        val brandSafetyEnabled = AdRequestHelper.isBrandSafetyEnabled()
                        val adEligible = brandSafetyEnabled && ad != null && ad.shouldApplyBrandSafety()
                        if (adEligible && !itemToCheck.isBrandSafetyChecked) {
                            if (logger.isEnabled) {
                                Log.d(
                                    if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                    "[${section.getTitle()}] [$adText] found ad safe item at $i, " +
                                            "cannot place ad at $nextIndex because it is outside of ad insertion range"
                                )
                            }
                        } else {
                            if (logger.isEnabled) {
                                Log.d(
                                    if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                    "[${section.getTitle()}] [$adText] found ad safe item at $i, " +
                                            "current count: $n (now eligible to place ad at $nextIndex)"
                                )
                            }
                            // Example: last placed index 0, getItemsBeforeNextAd 3, three
                            // candidate rows of one content item each, nothing grouped, and
                            // lastShownItemIndex 1. n reaches 3 at i = 2, and 3 > 1, so 3 is
                            // returned.
                            return nextIndex
                        }
                    }
                }
            }
            i++
        }

        return -1
    }

    /**
     * Inserts one placed ad, and its companion if any, at the slot findAdInsertIndex finds, with
     * full-page dividers around it. It then removes the floating ads adManager reports for the
     * current first visible row. notifyBrandSafetyAdDropped is called only when no slot exists and
     * the ad is subject to brand safety.
     */
    fun placeAd(
        adHolder: AdManager.PlacedAd,
        currentFirstVisibleItemIndex: Int,
        lastShownItemIndex: Int,
        floatingViewCoordinator: FloatingViewCoordinator,
        notifyBrandSafetyAdDropped: () -> Unit,
    ) {
        val numAdsPlaced = adManager.getLastPlacedAdIndex()
        val nextAdPos = adHolder.ad.min_items_before_shown
        val maxAdPos = items.size
        val ad = adHolder.ad

        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${section.getTitle()}] trying to place ad (lastPlacedAdIndex = $numAdsPlaced, lastShownItemIndex = " +
                        "$lastShownItemIndex, minItemsBeforeShown = $nextAdPos, size = $maxAdPos)"
            )
        }

        // Early exit when the list is too short: for example, last placed index 10,
        // min_items_before_shown 5 and 14 rows give 15 > 14, so nothing is placed and adManager is
        // not told.
        if (numAdsPlaced + nextAdPos > maxAdPos) {
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${section.getTitle()}] not enough items in feed to place ad"
                )
            }
            return
        }

        val nextIndex = findAdInsertIndex(lastShownItemIndex, ad)
        if (nextIndex == -1) {
            if (AdRequestHelper.isBrandSafetyEnabled() && ad.shouldApplyBrandSafety()) {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex + 1} has past the ad insertion range"
                    )
                }
                notifyBrandSafetyAdDropped()
            }
            return
        }

        // findAdInsertIndex returns i + 1 for some row i, so nextIndex - 1 is a valid row; the row
        // after it may be missing when the ad goes at the end.
        val itemBeforeAd = items[nextIndex - 1]

        val itemAfterAd = items.getOrNull(nextIndex)
        val adConfig = ad.item

        var numVisibleItemsBeforeAd = 0

        // Counts content items between the last placed ad and the slot. The ad row's offset is how
        // far that count exceeds min_items_before_shown; for example, 6 items with a minimum of 5
        // give offset 1.
        val previousCountsInsertIndex = numAdsPlaced.coerceAtLeast(0)
        for (i in items.subList(previousCountsInsertIndex, nextIndex)) {
            numVisibleItemsBeforeAd += i.contentItemCount()
        }

        val adHolderTemp = createAdItem(adHolder).apply {
            setItemOffset(numVisibleItemsBeforeAd - nextAdPos)
        }

        // adManager is told of the placement before any row is inserted.
        adManager.onAdPlaced()

        var adIndex = nextIndex
        // A divider separates two full-page rows; when one is inserted, the ad moves down by one
        // position.
        if (itemBeforeAd.isFullPage && adHolderTemp.isFullPage) {
            items.add(adIndex, DividerItem())
            notifyItemInserted(adIndex)
            adIndex++
        }

        items.add(adIndex, adHolderTemp)
        notifyItemInserted(adIndex)
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${section.getTitle()}] + $adIndex (${adHolderTemp.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${adConfig?.type} | content item type: ${adConfig?.refersTo?.type})"
            )
        }

        // currentAdIndex is the position just after the last ad row inserted so far, and
        // lastAdItem is that row.
        var currentAdIndex = adIndex + 1
        var lastAdItem: PackageItem = adHolderTemp

        // A companion ad goes directly after the main ad and becomes the row that is compared with
        // the following content for the closing divider.
        ad.dfp_companion_ad?.let { companionAd ->
            val companionAdHolder = createAdItem(companionAd).also {
                items.add(currentAdIndex, it)
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.getTitle()}] + $currentAdIndex (${it.javaClass.simpleName} - ad type: ${companionAd.ad.ad_type} / ${companionAd.ad.sub_type} | item type: ${companionAd.ad.item?.type} | content item type: ${companionAd.ad.item?.refersTo?.type})"
                    )
                }
            }
            notifyItemInserted(currentAdIndex)
            lastAdItem = companionAdHolder

            currentAdIndex = adIndex + 2
        }

        // itemAfterAd was read before any insertion and is still the row after the last ad row, so
        // a full-page ad next to full-page content gets a closing divider.
        if (lastAdItem.isFullPage && itemAfterAd?.isFullPage == true) {
            items.add(currentAdIndex, DividerItem())
            notifyItemInserted(currentAdIndex)
        }

        // Rows at the floating indices that are ad rows are detached from the floating view
        // coordinator and have their ad views released. Then every returned index is removed
        // through removeIndices, which handles them from highest to lowest.
        val floating = adManager.getFloatingAdIndices(currentFirstVisibleItemIndex)
        if (floating.isNotEmpty()) {
            val floater = floating
                .map { items[it] }
                .filterIsInstance<AdPackageItem<AdManager.PlacedAd>>()

            floater.forEach {
                floatingViewCoordinator.removeFloater(it.adHolder.ad.position)
                it.adHolder.releaseAdView()
            }

            removeIndices(floating.toSet())
        }
    }

    /**
     * Chooses the row type for a placed ad, and the first matching check wins, in this order:
     * video (needs a view factory and VAST or DFP video enabled), MRAID (a known size or full
     * bleed, plus an MRAID view), DFP native, storyboard section, native other than magazine, then
     * plain VAST. An ad matching none has its ad_type set to no-ad on the Ad held by adHolder and
     * becomes NoAdItem. A missing item, an invalid ad or a no-ad ad becomes NoAdItem unchanged.
     */
    private fun createAdItem(adHolder: AdManager.PlacedAd): AdPackageItem<AdManager.PlacedAd> {
        val ad = adHolder.ad
        val item = ad.item
        val videoView = adHolder.viewFactory
        if (item != null && ad.isValid && !ad.isNoAd) {
            // && binds tighter than ||, so this means either a VAST item with VAST video enabled
            // or a DFP video ad with DFP video enabled, in both cases only with a view factory.
            if (videoView != null &&
                (item.isVast && AdManager.isVastVideoEnabled() || ad.isDfpVideoAd && AdManager.isDfpVideoEnabled())
            ) {
                return VideoAdItem(adHolder)
            }
            if ((adHolder.ad.is300x250Mraid() || adHolder.ad.is300x600Mraid() || adHolder.ad.is360x470Mraid() ||
                        item.isMraidFullBleed) && adHolder.mraidView != null
            ) {
                return MraidAdItem(adHolder)
            }
            if (item.isNativeAd && item.dfpUnifiedNativeAd != null) {
                return DfpNativeAdItem(adHolder)
            }
            val refersTo = item.refersTo
            if (refersTo != null && refersTo.isStoryboardSection) {
                return StoryboardItemBase(adHolder)
            }
            if (item.isNativeAd && ad.sub_type != "magazine") {
                return NativeAdItem(adHolder)
            }
            // A VAST item reaches this check when it had no view factory or video was disabled,
            // and none of the checks above matched.
            if (item.isVast) {
                return VastAdItem(adHolder)
            }
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${section.getTitle()}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item.type} | content item type: ${item.refersTo?.type})"
                )
            }
            ad.ad_type = "no-ad"
            return NoAdItem(adHolder)
        }
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${section.getTitle()}] ad is 'no-ad' or invalid"
            )
        }
        return NoAdItem(adHolder)
    }

    /**
     * Builds targeting keys from the rows after the next ad slot and returns them once
     * adInsertionRangeNgl rows have been counted, or null when the list ends first. Each counted
     * row is marked isBrandSafetyChecked, the flag findAdInsertIndex requires before placing a
     * brand-safety ad, and rows stay marked even when null is returned.
     */
    fun buildBrandSafetyData(lastShownItemIndex: Int): BrandSafetyTargetingKeys? {
        var concurrentSafeItemCount = 0
        val adTags = mutableSetOf<String>()
        val adKeywords = mutableSetOf<String>()
        val adjacentAdTags = mutableSetOf<String>()
        val sourceUrls = mutableSetOf<String>()
        val concurrentItemSafetyListSize = AdRequestHelper.adInsertionRangeNgl

        var websiteUrl: String? = null
        var adjacentWebItemsSafe: Boolean? = null

        val nextAdPlacementIndex = findAdInsertIndex(lastShownItemIndex)

        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                " >>> Brand Safety: Next Ad insert index starts at $nextAdPlacementIndex"
            )
        }

        // Starts at the row before the slot, or 0 when no slot exists. Only CarouselItemBase rows
        // are looked at, and each is paired with the next CarouselItemBase row further down,
        // skipping other rows in between.
        for (i in (nextAdPlacementIndex - 1).coerceAtLeast(0)..<itemCount) {
            val itemToCheck = items[i]
            if (itemToCheck is CarouselItemBase) {
                var nextIndex = i + 1
                var nextItem = items.getOrNull(nextIndex)
                while (nextItem != null && nextItem !is CarouselItemBase) {
                    nextItem = items.getOrNull(++nextIndex)
                }
                // A row counts unless it and its partner are both grouped Pinnables. The content
                // of both feeds the sets, so the partner's values are gathered again when the
                // partner is counted itself, and the sets drop the repeats. Example: with range 2
                // and rows C1, D, C2, C3, C1 is counted with C2 and C2 with C3, and the result is
                // returned at C2.
                if (itemToCheck !is Pinnable || !itemToCheck.isInGroup || nextItem !is Pinnable || !nextItem.isInGroup) {
                    concurrentSafeItemCount++
                    (itemToCheck as DividerItemBase).isBrandSafetyChecked = true
                    // Tags, keywords, adjacent topics and source URLs are gathered from the
                    // content items that forEachContentItem visits for the counted row.
                    itemToCheck.forEachContentItem(3) { validItem ->
                        adTags += validItem.legacyItem.brandSafetyTags
                        adKeywords += validItem.legacyItem.brandSafetyKeywords
                        adjacentAdTags += validItem.legacyItem.brandSafetyAdjacentTopics
                        // websiteUrl comes from the first content item with a source URL in a
                        // counted row; partner rows never set it.
                        if (validItem.legacyItem.sourceURL != null && websiteUrl == null) {
                            websiteUrl = validItem.legacyItem.sourceURL
                            // Only set when the item has brand safety tags
                            if (validItem.legacyItem.brandSafetyTags.isNotEmpty()) {
                                // The flag reflects only that first item's tags: true when they
                                // contain the literal marker, false when the item has tags without
                                // it, and null when the item has no tags.
                                adjacentWebItemsSafe = validItem.legacyItem.brandSafetyTags.contains("b:clean")
                            }
                        }
                        validItem.legacyItem.sourceURL?.let { sourceUrls += it }
                        if (logger.isEnabled) {
                            Log.d(
                                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                " >>> Brand Safety item at $i: [${validItem.legacyItem.strippedTitle}], tags ${validItem.legacyItem.brandSafetyTags}, keywords ${validItem.legacyItem.brandSafetyKeywords}, adjacent topics ${validItem.legacyItem.brandSafetyAdjacentTopics}, content url ${validItem.legacyItem.sourceURL}"
                            )
                        }
                    }

                    nextItem?.forEachContentItem(3) { validItem ->
                        adTags += validItem.legacyItem.brandSafetyTags
                        adKeywords += validItem.legacyItem.brandSafetyKeywords
                        adjacentAdTags += validItem.legacyItem.brandSafetyAdjacentTopics
                        validItem.legacyItem.sourceURL?.let { sourceUrls += it }
                        // Logging only; the partner's values are collected whatever the count is.
                        if (concurrentSafeItemCount == concurrentItemSafetyListSize) {
                            if (logger.isEnabled) {
                                Log.d(
                                    if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                    " >>> Brand Safety item at ${i + 1}: [${validItem.legacyItem.strippedTitle}], tags ${validItem.legacyItem.brandSafetyTags}, keywords ${validItem.legacyItem.brandSafetyKeywords}, adjacent topics ${validItem.legacyItem.brandSafetyAdjacentTopics}, content url ${validItem.legacyItem.sourceURL}"
                                )
                            }
                        }
                    }
                }
            }
            // The check runs after every row, counted or not, so the result is returned as soon as
            // the count is reached.
            if (concurrentSafeItemCount >= concurrentItemSafetyListSize) {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        " >>> Brand Safety: Next Ad insert index ends at ${i + 1}"
                    )
                }
                return BrandSafetyTargetingKeys(
                    adTags,
                    adKeywords,
                    adjacentAdTags,
                    sourceUrls,
                    websiteUrl,
                    adjacentWebItemsSafe
                )
            }
        }
        return null
    }

    /**
     * The ViewType ordinal serves as the view type number; onCreateViewHolder decodes it with
     * ViewType.entries.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks only at completely visible rows, clamped into the list so that a -1 from the layout
     * manager becomes 0. It returns the first such row's feed item or first content item.
     */
    fun getVisibleItem(): ValidItem<FeedItem>? {
        if (itemCount <= 0) return null
        val start = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
        val end = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)

        for (item in items.subList(start, end + 1)) {
            if (item is FeedPackageItem) {
                return item.item
            }

            if (item is HasContentItems) {
                return item.contentItems.firstOrNull()
            }
        }

        return null
    }

    fun getDividerDecoration(): DividerDecoration = dividerDecoration

    /**
     * A snapshot; unlike the list from getItemsAround, it does not change when rows are later
     * added or removed.
     */
    fun getItemsCopy(): List<PackageItem> = items.toList()

    /**
     * The thick height; DividerDecoration uses it for standalone rows and below rows that come
     * just before a full-page row.
     */
    fun getDividerHeight() = thickDividerHeight

    /**
     * Swaps each feed row whose legacy item equals itemToHide, or that the section now reports as
     * hidden, for a HiddenItem that keeps the original row for restoreHiddenItems. Rows are
     * replaced in place, so the count and every position, ad indices included, stay the same and
     * only notifyItemChanged is needed.
     */
    fun replaceWithMessage(@StringRes messageResId: Int, itemToHide: FeedItem? = null) {
        items.withIndex().forEach { (index, item) ->
            if (item is FeedPackageItem) {
                val itemCore = item.item.legacyItem
                if (itemCore == itemToHide || section.isItemHidden(itemCore)) {
                    items[index] = HiddenItem(item, messageResId)
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * In the hidden items section, puts back the items that are no longer hidden.
     */
    fun restoreHiddenItems() {
        // Reverses replaceWithMessage in place, only in the hidden-items section, and only for
        // rows the section no longer reports as hidden.
        if (section.isHiddenItemsSection()) {
            items.withIndex().forEach { (index, item1: PackageItem) ->
                if (item1 is HiddenItem) {
                    val item = item1.originalItem
                    val itemCore = item.item.legacyItem
                    if (!section.isItemHidden(itemCore)) {
                        items[index] = item
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, section)

        // Only feed rows and carousel rows carry an index into the section's loaded items; every
        // other row skips the load-more check.
        val itemIndex = when (item) {
            is FeedPackageItem -> item.item.index
            is CarouselPackageItem -> item.group.index
            else -> null
        }
        // The check passes from five positions before the last loaded index onward. Example: with
        // 30 loaded items the last index is 29, so itemIndex 24 gives 29 >= 29 and calls
        // loadMoreItems, while 23 does not. It runs on every such bind, including rebinds while
        // scrolling.
        if (itemIndex != null && (itemIndex + 5 >= section.getItems().size - 1)) {
            // Close to the end of the loaded items: ask for more.
            actionHandler.loadMoreItems()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        // Throws for a view type outside ViewType, as isContentViewType does. The when is
        // exhaustive, so each new entry needs a holder here.
        val type = ViewType.entries[viewType]
        return when (type) {
            ViewType.DIVIDER -> DividerViewHolder(parent)
            ViewType.HIDDEN_ITEM -> PackageHiddenItemViewHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE_CONDENSED -> CondensedPackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderHolder(parent, subsectionsBarState, actionHandler)
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_ACTIONS -> PackageActionsViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselHolder(parent, actionHandler)
            ViewType.FRANCHISE_SINGLE -> SingleGatewayViewHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
            // Full-height cards get the recycler height minus one thick divider, which is the
            // spacing a standalone row may receive above it in getItemOffsets.
            ViewType.RECOMMENDED_TOPICS_CARD -> FollowDiscoveryViewHolder(context, parent, recyclerViewHeight - thickDividerHeight)
            ViewType.RECOMMENDED_MAGAZINES_CARD -> MagazineCarouselViewHolder.create(parent, sectionViewUsageTracker, actionHandler)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.ITEM_HOME_CAROUSEL_COVER -> HomeCarouselCoverViewHolder(parent, parentSection, section, actionHandler)
            ViewType.ITEM_INTRO -> PackageIntroViewHolder(parent, actionHandler)
            ViewType.ITEM_SECTION -> SectionItemViewHolder(section, parent, actionHandler)
            ViewType.ITEM_SECTION_STORYBOARD -> {
                StoryboardSectionItemViewHolder(
                    parent,
                    section,
                    actionHandler,
                )
            }
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_FULL_PAGE,
                -> PackageItemGenericViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_STATUS_COMPOSE -> ComposeItemViewHolder(context)
            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION,
                -> StatusItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_VIDEO_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM,
                -> VideoRowViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_IMAGE, ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.AD_MRAID -> AdItemHolder.create(parent, adManager)
            ViewType.AD_MRAID_FULL_PAGE -> AdItemHolder.create(parent, adManager, true)
            ViewType.AD_VAST -> PersistentVideoAdItemHolder.create(parent, adManager, section)
            ViewType.AD_CONSTRUCTED_NATIVE -> AdConstructedNativeViewHolder.create(parent, adEventHandler, false, recyclerViewHeight - thickDividerHeight)
            // Storyboard ads reuse the storyboard section holder.
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD ->
                StoryboardSectionItemViewHolder(
                    parent,
                    section,
                    actionHandler,
                )
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> AdConstructedNativeViewHolder.create(parent, adEventHandler, true, recyclerViewHeight - thickDividerHeight)
            ViewType.AD_SHADOW -> AdShadowViewHolder(parent)
            // A no-ad row is an empty view set to GONE, so it takes no space, and AdEmptyHolder
            // binds nothing to it.
            ViewType.AD_NO_AD -> {
                val view = View(parent.context)
                view.visibility = View.GONE
                AdEmptyHolder(view)
            }
        }
    }

    /**
     * Appends an actions row for package sections always, and for shareable sections only outside
     * a home carousel. flushPending calls this last, so the row ends up below all feed rows added
     * before it.
     */
    private fun addPackageActions() {
        val originalSize = items.size

        if (section.isPackage() ||
            (!isInHomeCarousel && section.getMeta().canShare)
        ) {
            addWithDivider(PackageActionsItem(section.isPackage()))
            notifyItemInserted(originalSize)

            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${section.getTitle()}] + $originalSize (PackageActions)"
                )
            }
        }
    }

    /**
     * Spacing and painted dividers between rows, decided from the adapter's items at each adapter
     * position, so offsets and drawing follow the same rules.
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerHeight = context.resources.getDimensionPixelSize(R.dimen.package_divider_height)
        private val paint = Paint().apply { color = ViewUtils.getColorFromAttr(context, R.attr.dividerDefault) }
        private val dividedPositions = mutableSetOf<Int>()

        /**
         * A row that is not full-page and allows it gets a thick divider below only when the next
         * row is full-page; full-page rows never get spacing of their own.
         */
        private fun hasDividerBelow(item: PackageItem, itemAdapterPosition: Int): Boolean {
            if (item.isFullPage) return false
            if (!item.allowsBottomDivider()) return false
            return items.getOrNull(itemAdapterPosition + 1)?.isFullPage == true
        }

        /**
         * The first row gets a top divider unless it is a HeaderItem. Later rows get one only when
         * the row above is content, an ad, a hidden row, a group header or a see-more row.
         */
        private fun hasDividerAbove(item: PackageItem, itemAdapterPosition: Int): Boolean {
            if (item.isFullPage) return false
            if (!item.allowsTopDivider()) return false
            val previousItem = (items.getOrNull(itemAdapterPosition - 1)) ?: return item !is HeaderItem
            return previousItem is FeedPackageItem ||
                    previousItem is HasContentItems ||
                    previousItem is AdPackageItem<*> ||
                    previousItem is HiddenItem ||
                    previousItem is GroupHeaderItem ||
                    previousItem is SeeMoreItem
        }

        /**
         * Rows inside a group use the thin package_divider_height, and every other row uses the
         * thick height. Example: two stories in one group are separated by a thin line, while two
         * standalone stories get thick spacing.
         */
        private fun isSpaced(item: PackageItem) = (item !is Pinnable || !item.isInGroup)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            // A view without an adapter position (reported as -1, such as during removal) gets no
            // offsets.
            val adapterPosition = parent.getChildAdapterPosition(view).takeIf { it != -1 } ?: return
            val item = items[adapterPosition]
            // Top spacing depends on whether this row is spaced; bottom spacing is always thick.
            val spacing = if (isSpaced(item)) getDividerHeight() else dividerHeight
            val top = if (hasDividerAbove(item, adapterPosition)) spacing else 0
            val bottom = if (hasDividerBelow(item, adapterPosition)) getDividerHeight() else 0
            outRect.set(0, top, 0, bottom)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (index in 0..<parent.childCount) {
                val child = parent.getChildAt(index)
                val adapterPosition = parent.getChildAdapterPosition(child).takeIf { it != -1 } ?: continue
                val item = items[adapterPosition]

                val width = parent.width.toFloat()

                val hasDividerAbove = hasDividerAbove(item, adapterPosition)
                val hasDividerBelow = hasDividerBelow(item, adapterPosition)
                // items without any divider are remembered so that the item below them draws a top divider
                if (!hasDividerBelow && !hasDividerAbove) {
                    dividedPositions.add(adapterPosition)
                }

                // A row also draws a top divider when the row above had no divider at all, even
                // though getItemOffsets reserved no space above it; remembered positions persist
                // across frames until clearPositions runs.
                if (hasDividerAbove || (adapterPosition - 1) in dividedPositions) {
                    // Measured from the view's edge minus its margin, so the bar fills the offset
                    // area getItemOffsets reserved outside the margins; the cast relies on
                    // RecyclerView's layout params being MarginLayoutParams.
                    val top = child.top.toFloat() - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    c.drawRect(
                        0f,
                        top - if (isSpaced(item)) getDividerHeight().toFloat() else dividerHeight.toFloat(),
                        width,
                        top,
                        paint
                    )
                }
                if (hasDividerBelow) {
                    // Same margin handling below the row; the bar height matches the thick bottom
                    // offset.
                    val bottom: Float = (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin + child.bottom.toFloat()
                    c.drawRect(
                        0f,
                        bottom,
                        width,
                        bottom + getDividerHeight(),
                        paint
                    )
                }
            }
        }

        /**
         * Called from reset so that positions remembered for the old rows do not affect the new
         * list.
         */
        fun clearPositions() {
            dividedPositions.clear()
        }
    }

    /**
     * Holder for no-ad rows; there is nothing to bind.
     */
    class AdEmptyHolder(view: View) : PackageViewHolder(view) {
        override fun bind(packageItem: PackageItem, section: Section) {}
    }
}
