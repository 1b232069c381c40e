/*
 * Turns a section's stream of feed items into the ordered list of pages (Group objects) that a
 * pager shows, and mixes ads, a home-carousel cover page, a loading page and an end page into that
 * list. Section events observed from restoreState push items into ungroupedItems, and paginate
 * lays them out into pages. Every assignment to groups rebuilds the set of grouped items, clamps
 * currentPage, reports the list on the UI thread and may start the ad request. Ads come back
 * through the AdManager callback and are either held in pendingAd or placed as full page ads
 * relative to currentPage, which onPageChanged keeps up to date. No page is built until
 * setPageSize supplies a nonzero size, and destroy disposes the subscriptions and releases web
 * view ads; most mutators synchronize on the paginator because the ad callback, the I/O thread and
 * the UI thread share these lists.
 */
package flipboard.gui.section

import flipboard.gui.section.SectionViewUsageTracker as SectionUsageTracker
import android.graphics.Point
import android.os.Bundle
import androidx.collection.ArrayMap
import androidx.lifecycle.lifecycleScope
import ads.AdConfig
import ads.AdUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.consent.ConsentManager
import app.feed.GroupItem
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipManager
import flipboard.core.R
import flipboard.gui.section.item.MraidAdItemView
import flipboard.json.JsonHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.ContentFilter
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.ItemPreparer
import flipboard.service.SocialRepository
import flipboard.service.Section
import flipboard.service.SocialAccountHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BrandSafety as BrandSafetyChecker
import kotlinx.coroutines.launch
import observers.EmptyConsumer as ObserverAdapter
import rx.bindToLifecycle
import threading.MainThread
import text.observeOnMain as observeOnMainThread
import text.subscribeOnIo
import threading.subscribeOnWorker
import tracking.UsageTracking
import app.prefs.ViewUtils as UiUtil
import ads2.paginateItems
import ads2.HappyUserTracker
import ads2.logNonFatal
import kotlin.reflect.KProperty

/**
 * notifyChanged receives each new page list on the UI thread; suppressCover drops section cover
 * items before they are paged; inHomeCarousel switches pagination to building a single cover page.
 */
class SectionPaginator(
    val section: Section,
    private val notifyChanged: (List<Group>) -> Unit,
    private val suppressCover: Boolean,
    val activity: FlipboardActivity,
    val inHomeCarousel: Boolean,
    private val usageTracker: SectionUsageTracker,
    val originalNavFrom: String,
    private val openSocialCard: Boolean,
) {
    /**
     * Native ad waiting for enough pages to exist at its target index; cleared when placed or
     * dropped, and when a fresh ad request is sent.
     */
    private var pendingAd: AdManager.PlacedAd? = null
    /**
     * Index of the page on screen; set by onPageChanged and clamped by the groups setter into
     * 0..groups.size - 1, or 0 when there are no pages.
     */
    private var currentPage: Int = 0
    private var fetchSubscription: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * Nullable so that destroy can drop it; later adds through the safe call are then skipped.
     */
    private var subscriptions: MutableList<io.reactivex.rxjava3.disposables.Disposable>? = ArrayList()
    private var cleanupSubscription: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * Ensures a preselected first item is opened at most once per paginator.
     */
    private var preselectHandled: Boolean = false
    /**
     * Keeps the end_of_feed usage event to a single submission.
     */
    private var endOfFeedSent: Boolean = false
    /**
     * Set when a full refresh starts while old content pages exist. While true, the old pages stay
     * visible, incoming items are not matched against them, and paginate builds from an empty list
     * and swaps groups only once it has at least one page.
     */
    private var awaitingFetch: Boolean = false
    /**
     * Both stay 0 until setPageSize runs; paginate builds no page while either is 0.
     */
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0

    /**
     * These exact instances are added and removed by value, so each appears at most once through
     * the helpers that check contains first.
     */
    private val loadingGroup: Group = SectionPageLayouter.createLoadingGroup()
    private val endGroup: Group = SectionPageLayouter.createNoContentGroup()

    /**
     * The inserter places new pages through createPageAfterCurrentGroup, i.e. just after the page
     * on screen.
     */
    val pageInserter = SimilarArticleInserter(section, ::createPageAfterCurrentGroup)

    /**
     * Turning this on may start the ad request through ObservableBoolean.
     */
    var entered: Boolean by ObservableBoolean(false)

    /**
     * True until requestAdsIfReady has sent a request; set back to true on a full refresh, a fetch
     * that missed FetchStarted, and restoreState.
     */
    private var adsNeedInit: Boolean by ObservableBoolean(true)

    private var ungroupedItems: List<FeedItem> = emptyList()
        @Synchronized set(value) {
            // Duplicates by FeedItem equality are dropped from the stored list as well as
            // reported.
            val distinctItems = value.distinct()
            val duplicateCount = value.size - distinctItems.size
            if (duplicateCount > 0) {
                IllegalStateException("Duplicate ungrouped items in paginator")
                    .logNonFatal("There were $duplicateCount duplicate items. Section is ${section.sectionId}")
            }
            // During a refresh the old pages are about to be replaced, so matching new items
            // against them would discard fresh content.
            if (awaitingFetch) {
                field = distinctItems
            } else {
                // Items that already sit in a page must not be grouped a second time
                val byAlreadyGrouped = distinctItems.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) { item ->
                    item.flintAd == null && groupedItems.contains(item)
                }
                // Items carrying a flint ad always land in the false bucket, even when an equal
                // item sits in a page. Example: value [A, B, C] with B already in a page stores
                // [A, C] and logs B.
                val notGrouped: List<FeedItem> = byAlreadyGrouped[false] ?: emptyList()
                val alreadyGrouped: List<FeedItem> = byAlreadyGrouped[true] ?: emptyList()
                if (alreadyGrouped.isNotEmpty()) {
                    for (item in alreadyGrouped) {
                        // Each duplicate is written to the crash log as JSON before one non-fatal
                        // report covers them all.
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: ${JsonHelper.toJson(item)}")
                        val flintAd = item.flintAd
                        if (flintAd != null) {
                            crashlytics.log("Ad for dupe: $flintAd")
                        }
                    }
                    IllegalStateException("Ungrouped items in paginator that were already grouped")
                        .logNonFatal("There were ${alreadyGrouped.size} duplicate items. Section is ${section.sectionId}")
                }
                field = notGrouped
            }
        }

    /**
     * Flattened copy of every item in groups, rebuilt by the groups setter and used for duplicate
     * checks.
     */
    private var groupedItems: Set<FeedItem> = emptySet()

    var groups: List<Group> = emptyList()
        /**
         * Synchronized so the recomputation of groupedItems, the field and currentPage happen
         * together.
         */
        @Synchronized set(value) {
            val items = ArrayList<FeedItem>()
            for (group in value) {
                items.addAll(group.items)
            }
            groupedItems = items.toSet()
            field = value
            // Example: 5 pages with currentPage 7 gives 4; an empty list gives coerceAtMost(-1) =
            // -1, then 0.
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
            // The lambda reads groups when it runs on the UI thread, so it reports the list
            // current at that moment.
            FlipboardManager.instance.runOnUiThread { notifyChanged(groups) }
            // A list change can make the ad request possible, e.g. once the first regular page
            // exists.
            requestAdsIfReady()
        }

    /**
     * The size lambda reads the current page size on each call; every received ad is routed to
     * onAdReceived.
     */
    val adManager: AdManager = AdManager.createForSection(
        section.sectionId,
        { Point(pageWidth, pageHeight) },
        { adHolder -> onAdReceived(adHolder!!) }
    )

    /**
     * Asks the manager for the next full page ad near currentPage and inserts it at the ad's own
     * page index, after brand safety checks on its neighbouring pages when the ad carries keys.
     */
    @Synchronized
    private fun placeFullPageAd() {
        if (!adManager.hasFullPageAd()) {
            return
        }
        val page = currentPage
        // Stops when groups is empty or currentPage lies outside it.
        if (page >= 0 && page < groups.size) {
            AdManager.log.debug { "[AD-PLACING] Placing full page ad" }
            val adHolder = adManager.getNextFullPageAd(currentPage, groups)
            val asset = adHolder?.asset
            // A page index equal to groups.size is accepted and appends the ad after the last
            // page.
            if (adHolder != null && asset != null && adHolder.ad.page <= groups.size) {
                val brandSafetyKeys = adHolder.brandSafetyKeys
                if (brandSafetyKeys != null) {
                    // The neighbours are the pages just before and just after the insertion point;
                    // for ad.page 4 these are groups[3] and groups[4].
                    val previousItems = groups.getOrNull(adHolder.ad.page - 1)?.items
                    val nextItems = groups.getOrNull(adHolder.ad.page)?.items
                    // A failed check on a neighbouring page moves the ad further down
                    val nextCheck = if (nextItems != null) {
                        // An error from a check raises ad.page and then fails the merged stream,
                        // so doOnComplete does not insert this ad; only the unsafe position metric
                        // is logged.
                        BrandSafetyChecker.check(nextItems, adHolder.ad, brandSafetyKeys).doOnError { adHolder.ad.page += 2 }
                    } else {
                        null
                    }
                    val previousCheck = if (previousItems != null) {
                        BrandSafetyChecker.check(previousItems, adHolder.ad, brandSafetyKeys).doOnError { adHolder.ad.page += 1 }
                    } else {
                        null
                    }
                    // Completes only when every present check completes, and at once when both
                    // neighbours are missing. A flip that starts cancels the checks, and doFinally
                    // clears the manager's pending flag in every outcome.
                    io.reactivex.rxjava3.core.Completable.merge(listOfNotNull(nextCheck, previousCheck)).toObservable<Any>()
                        .subscribeOnWorker()
                        .doOnComplete {
                            // The manager is told the ad is placed before the page is added at
                            // ad.page.
                            adManager.onFullPageAdPlaced(adHolder)
                            insertAdGroup(adHolder)
                        }
                        .doOnError { _ ->
                            val unsafePosition = adHolder.ad.metricValues?.ad_unsafe_position
                            if (unsafePosition != null) {
                                AdManager.logMetric(unsafePosition, adHolder.ad, false, false)
                            }
                        }
                        .takeUntil(FlipManager.flipEvents().filter { it.state == FlipManager.FlipState.FLIP_STARTED })
                        .doFinally { adManager.setFullPageAdPending(false) }
                        .subscribe(ObserverAdapter<Any>())
                } else {
                    // Without brand safety keys the ad page is inserted straight away.
                    insertAdGroup(adHolder)
                }
            } else {
                AdManager.log.debug { "Ad was invalid :(" }
            }
            return
        }
        // Reached when currentPage is out of range, for example while groups is empty.
        AdManager.log.debug { "Index $currentPage is outside 0..${groups.size - 1}" }
    }

    /**
     * Places pendingAd after enough content pages, either merged into a lone page, expanded into
     * its own pages, or as a single ad page with an optional companion page; when the target index
     * does not exist yet the ad stays pending and later calls retry.
     */
    @Synchronized
    private fun placePendingAd() {
        val adHolder = pendingAd ?: return
        val ad = adHolder.ad ?: return
        // Falls back to the ad item itself when it refers to nothing.
        val refersTo = ad.item?.refersTo ?: ad.item
        // Example: currentPage 2, min placement index 0, last ad index 3 and
        // min_items_before_shown 4 give max(3, 3 + 4 + 1) = 8.
        var insertIndex = (currentPage.coerceAtLeast(adManager.getMinPlacementIndex()) + 1)
            .coerceAtLeast(adManager.getLastAdIndex() + ad.min_items_before_shown + 1)
        AdManager.log.debug {
            "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=$currentPage, lastAdIndex=${adManager.getLastAdIndex()}, insertIndex = $insertIndex, grouped pages count = ${groups.size}, ungrouped items count = ${ungroupedItems.size})"
        }
        // If 8 is not below groups.size the ad waits; addSectionItem, onPageChanged and the MRAID
        // load callback call this again.
        if (insertIndex < groups.size) {
            val isBrandSafetyAd = AdUtils.isBrandSafetyAd(ad)
            AdManager.log.debug { "(Is Brand Safety ad? $isBrandSafetyAd)" }
            if (AdConfig.isBrandSafetyEnabled() && isBrandSafetyAd) {
                // Brand safety ads may only go into the window of AdInsertionRange pages ending at
                // the last page marked brand safety ok.
                val lastAdInsertionIndex = groups.indexOfLast { it.isBrandSafetyOk }
                // Example: last ok page 10 and range 3 give a window of 8..10; an insertIndex of 6
                // moves to 8, one of 12 drops the ad.
                val firstInsertionIndex = lastAdInsertionIndex - AdConfig.getAdInsertionRange() + 1
                // -1 means no page has passed brand safety yet.
                if (lastAdInsertionIndex == -1 || insertIndex > lastAdInsertionIndex) {
                    AdManager.log.debug {
                        "> Drop Brand Safety ad(${ad.ad_type} - ${refersTo?.type}), it wants to be inserted at index $insertIndex but lastAdInsertionIndex is $lastAdInsertionIndex"
                    }
                    pendingAd = null
                    adManager.dropAd(adHolder, currentPage, groups)
                    return
                }
                if (insertIndex < firstInsertionIndex) {
                    AdManager.log.debug {
                        "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstInsertionIndex"
                    }
                    insertIndex = firstInsertionIndex
                }
            }
            // Native ads and promoted collections take this branch; full bleed MRAID ads and items
            // referring to DFP custom templates, storyboard sections or posts fall through to the
            // single ad page below.
            if (!ad.item.isMraidFullBleed && (refersTo == null ||
                    !refersTo.isDfpCustomTemplateAd && !refersTo.isStoryboardSection && !refersTo.isPost)
            ) {
                val group = groups[insertIndex]
                val hasFollowDiscovery = group.items.any { it.type == "follow_discovery" }
                // A plain page holds at most one item, no group item and no franchise header.
                val isSinglePlainPage = group.items.size <= 1 &&
                    group.items.none { it.isGroup } && group.franchiseMeta == null
                val newGroups: List<Group> = if (!ad.item.isGroup && isSinglePlainPage && !hasFollowDiscovery) {
                    // Try to merge the ad into the lone item's page
                    val mergedGroup = SectionPageLayouter.paginate(
                        section, group.items + listOf(ad.item), emptyList(), ArrayList(), pageWidth, pageHeight, false
                    ).first
                    // The merged page replaces the lone page: it is removed here and the merged
                    // page is inserted at the same index below, so the page count stays the same.
                    // Groups is assigned twice, and each assignment notifies.
                    if (mergedGroup != null && mergedGroup.items.size > 1) {
                        val withoutPage = groups.toMutableList()
                        withoutPage.removeAt(insertIndex)
                        groups = withoutPage
                        listOf(mergedGroup)
                    } else {
                        // When the layouter cannot fit both, the ad gets its own page ahead of the
                        // lone page.
                        listOf(Group(section, SectionPageLayouter.createPageTemplate(), ad.item, Group.GroupKind.REGULAR))
                    }
                } else if (ad.item.isGroup) {
                    // A group ad is laid out into its own pages, with any companion page appended
                    // after them.
                    var itemGroups = SectionPageLayouter.createGroupsForItem(section, ad.item, emptyList(), pageWidth, pageHeight)
                    val companionAd = ad.dfp_companion_ad
                    if (companionAd != null) {
                        itemGroups = itemGroups + SectionPageLayouter.createCompanionGroup(section, companionAd.ad.item)
                    }
                    itemGroups
                } else {
                    listOf(Group(section, SectionPageLayouter.createPageTemplate(), ad.item, Group.GroupKind.REGULAR))
                }
                val updatedGroups = groups.toMutableList()
                updatedGroups.addAll(insertIndex, newGroups)
                groups = updatedGroups
                pendingAd = null
                AdManager.log.debug { "native ad/promoted collection is placed at page index $insertIndex " }
                return
            }
            // The referred item is prepared before its ad page is built.
            ItemPreparer.prepare(section, refersTo!!)
            val adGroup = Group(section, SectionPageLayouter.createPageTemplate(), ad.item, Group.GroupKind.REGULAR)
            val withAd = groups.toMutableList()
            withAd.add(insertIndex, adGroup)
            groups = withAd
            pendingAd = null
            // The companion page goes directly after the ad page.
            val companionAd = ad.dfp_companion_ad
            if (companionAd != null) {
                val companionGroup = SectionPageLayouter.createCompanionGroup(section, companionAd.ad.item)
                val withCompanion = groups.toMutableList()
                withCompanion.add(insertIndex + 1, companionGroup)
                groups = withCompanion
            }
            AdManager.log.debug { "FSA banner ad/direct native ad is placed at page index $insertIndex" }
        } else {
            AdManager.log.debug { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    /**
     * Accepts one item that passes the content filter (and is not a suppressed cover), then tries
     * the pending ad, lays out pages and tries a full page ad, in that order.
     */
    @Synchronized
    private fun addSectionItem(item: FeedItem) {
        if (ContentFilter.isAllowed(item) && (!suppressCover || !item.isSectionCover)) {
            ungroupedItems = ungroupedItems + item
            placePendingAd()
            paginate()
            placeFullPageAd()
        }
    }

    /**
     * Runs the ungrouped items through paginateItems against the current pages; paginate treats an
     * empty result as nothing left to lay out.
     */
    private fun availableItems(): List<FeedItem> {
        return ungroupedItems.asSequence().paginateItems(groups).toList()
    }

    /**
     * A home carousel list starts with its FAVORITE_COVER page.
     */
    private fun List<Group>.hasHomeCarouselCoverPage(): Boolean {
        return firstOrNull()?.pageType == Group.GroupKind.FAVORITE_COVER
    }

    /**
     * Example: insertion range 3 and prefetch 2 give 6 pages.
     */
    private fun adLookaheadPages(): Int {
        return AdConfig.getAdInsertionRange() + AdConfig.getAdPrefetchPages() + 1
    }

    /**
     * Runs the placement later on the UI thread and locks the paginator again there, since the
     * outer lock is released once the post returns.
     */
    @Synchronized
    private fun onAdReceived(adHolder: AdManager.PlacedAd) {
        paginatorLog.debug { "Got ad: ${adHolder.ad}" }
        FlipboardManager.instance.runOnUiThread {
            synchronized(this) {
                // Non-native ads are full page ads and go through placeFullPageAd; native ads
                // become pendingAd.
                if (!adHolder.ad.isNative) {
                    paginatorLog.debug { "It's full page!" }
                    AdManager.log.info { "full page ad received with offset ${adHolder.ad.min_pages_before_shown}" }
                    placeFullPageAd()
                } else {
                    paginatorLog.debug { "It's native!" }
                    val user = FlipboardManager.instance.user
                    // Ads whose item the user has muted are ignored.
                    if (!user.isItemMuted(adHolder.ad.item, false)) {
                        // The new ad replaces the existing pending one; the overlap is only
                        // reported.
                        if (pendingAd != null) {
                            IllegalStateException("Trying to place a new ad when we still had an ad to place").logNonFatal(
                                "Existing ad is:\n ${JsonHelper.toJson(pendingAd)}\n\nNew ad is:\n${JsonHelper.toJson(adHolder.ad)}\n\nSame: ${pendingAd === adHolder}"
                            )
                        }
                        val item = adHolder.ad.item
                        if (item != null && item.isMraidAd) {
                            // MRAID ads are placed once their view has loaded
                            val mraidView = MraidAdItemView(activity)
                            mraidView.onMraidViewLoaded = {
                                pendingAd = adHolder
                                placePendingAd()
                            }
                            mraidView.setItem(null, section, adHolder.ad.item)
                            // The holder keeps the view that is loading the MRAID content.
                            adHolder.mraidView = mraidView
                        } else {
                            pendingAd = adHolder
                            placePendingAd()
                        }
                    }
                }
            }
        }
    }

    /**
     * fetchStarted is local to each call, so the cached replay and the live stream each track
     * their own fetch.
     */
    private fun io.reactivex.rxjava3.core.Observable<Section.Event>.observeSectionEvents(): io.reactivex.rxjava3.core.Observable<Section.Event> {
        var fetchStarted = false
        return this.doOnNext { event ->
            paginatorLog.debug { "Got event of type ${event.javaClass.simpleName} for ${section.title}" }
            when (event) {
                is Section.Event.FetchTriggered -> {
                    // Shows the loading page as soon as a fetch is requested.
                    showLoadingGroup()
                }

                is Section.Event.FetchStarted -> {
                    fetchStarted = true
                    // A full refresh clears the end page and the queue, resets the similar-article
                    // inserter and requests ads again. awaitingFetch is decided before the queue
                    // is cleared so that old pages stay until new ones exist.
                    if (!event.isLoadMore) {
                        synchronized(this@SectionPaginator) {
                            groups = groups - endGroup
                            awaitingFetch = hasRegularPages() || hasCoverPage()
                            pageInserter.reset()
                            ungroupedItems = emptyList()
                            showLoadingGroup()
                            adsNeedInit = true
                        }
                    } else {
                        // Loading more keeps the existing pages and only adds the loading page.
                        showLoadingGroup()
                    }
                }

                is Section.Event.MetadataProcessed -> Unit

                is Section.Event.ItemAdded -> {
                    // Items from the same source URL as one already on a page are skipped, except
                    // while a refresh is replacing the old pages.
                    val alreadyGrouped = !awaitingFetch && groupedItems.any { it.hasSameSourceUrl(event.item) }
                    // Items arriving before FetchStarted are ignored here; FetchEnded then pages
                    // everything from section.items.
                    if (fetchStarted && !section.isFiltered(event.item) && !alreadyGrouped) {
                        addSectionItem(event.item)
                    }
                }

                is Section.Event.FetchFailed -> {
                    // A failed refresh keeps the old pages as the live list.
                    awaitingFetch = false
                }

                is Section.Event.FetchEnded -> {
                    // When FetchStarted was missed, pages are rebuilt at once from all of
                    // section.items.
                    if (!fetchStarted) {
                        if (!event.isLoadMore) {
                            groups = listOf(loadingGroup)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        paginatorLog.debug { "Paginating at the end, because we missed the fetch_started" }
                        paginate()
                    }
                    // Forces a cover when items remain after a carousel fetch; updateCoverPage
                    // replaces the first page.
                    if (inHomeCarousel && !hasCoverPage() && !awaitingFetch) {
                        updateCoverPage(ungroupedItems.isNotEmpty())
                    }
                    // Static sections are laid out with a minimum of one item, and their loading
                    // page is removed.
                    if (section.isStatic) {
                        paginate(1)
                        if (groups.contains(loadingGroup)) {
                            groups = groups - loadingGroup
                        }
                    } else {
                        // Non-static sections may request more items based on the page on screen.
                        fetchMoreIfNeeded(currentPage)
                    }
                    SocialRepository.update(currentPage, groups)
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // Opens the first item when it is preselected and valid, at most once.
                    if (validItem != null && firstItem?.preselected == true && !preselectHandled) {
                        val preselectSection = section
                        preselectHandled = true
                        MainThread.post {
                            openValidItem(
                                validItem,
                                preselectSection,
                                activity = activity,
                                startedFromPreselect = true,
                                transitionView = null,
                                navFrom = originalNavFrom,
                                openSocialCard = openSocialCard
                            )
                            activity.overridePendingTransition(0, 0)
                            // A static section with just that one item has nothing else to show,
                            // so the activity closes behind the opened item.
                            if (preselectSection.items.size == 1 && preselectSection.isStatic) {
                                activity.finish()
                            }
                        }
                    }
                }

                is Section.Event.ActionReceived -> {
                    // Section actions are shown on the main thread.
                    MainThread.post {
                        SocialAccountHelper.show(activity, section.remoteId, section.sectionId, event.message, inHomeCarousel)
                    }
                }
            }
        }
    }

    /**
     * Lays out queued items into pages until isDoneGrouping says stop, then appends or moves the
     * end page and publishes the list. The default minimum is 5 items on large screens and 3
     * elsewhere.
     */
    @Synchronized
    private fun paginate(minimumItemsForGrouping: Int = if (FlipboardManager.instance.isLargeScreen) 5 else 3) {
        // Numbered non-static sections wait until enough items exist to fill the numbered
        // template.
        if (!section.isStatic && section.meta.numbered && ungroupedItems.size < SectionPageLayouter.numberedTemplate.numberOfItems) {
            return
        }
        // During a refresh pages are built from scratch instead of appended to the old list.
        var newGroups: List<Group> = if (awaitingFetch) emptyList() else groups

        // Stops when nothing is available; when more content is coming, regular pages exist, and
        // either fewer than the minimum items are queued or the section has not been entered; or
        // when more than maxPagesAhead pages lie past currentPage. Example: maxPagesAhead 6,
        // currentPage 0 and 7 pages stop the loop.
        fun isDoneGrouping(): Boolean {
            val maxPagesAhead = adLookaheadPages().coerceAtLeast(3)
            return availableItems().isEmpty() ||
                section.hasMoreContent && hasRegularPages() && (ungroupedItems.size < minimumItemsForGrouping || !entered) ||
                section.hasMoreContent && newGroups.size - currentPage > maxPagesAhead
        }

        // The carousel branch only prepends a cover page and builds no other page.
        if (inHomeCarousel && !newGroups.hasHomeCarouselCoverPage()) {
            if (pageWidth > 0 && pageHeight > 0) {
                val coverGroup = createCoverGroup(false)
                if (coverGroup != null) {
                    val withCover = newGroups.toMutableList()
                    withCover.add(0, coverGroup)
                    newGroups = withCover
                }
            }
        } else {
            while (!isDoneGrouping() && pageWidth > 0 && pageHeight > 0) {
                // The first available item decides what the next page holds.
                val item = availableItems().first()
                val flintAd = item.flintAd
                val companionAds = flintAd?.companion_ads?.firstOrNull()
                // Companion ads marked outside the carousel get a page built from the companion ad
                // and the flint ad's best asset for the page size.
                var extraGroup: Group? = if (companionAds?.companion_ad != null && companionAds.isOutsideCarousel) {
                    val companionGroup = SectionPageLayouter.createAdGroup(
                        section,
                        AdManager.PlacedAd(
                            companionAds.companion_ad,
                            flintAd?.getBestAssetToDisplay(pageWidth, pageHeight, false)
                        )
                    )
                    // With index -2 the companion page is appended right away, before the item's
                    // page; otherwise it is held in extraGroup and appended after that page.
                    if (companionAds.index == -2) {
                        newGroups = newGroups + companionGroup
                        null
                    } else {
                        companionGroup
                    }
                } else {
                    null
                }
                val dfpCompanionAd = flintAd?.dfp_companion_ad
                // A DFP companion ad replaces any companion page chosen above.
                if (dfpCompanionAd != null) {
                    extraGroup = SectionPageLayouter.createCompanionGroup(section, dfpCompanionAd.ad.item)
                }
                if (item.isGroup) {
                    // Ordinary group items are split into pages by the layouter; storyboards,
                    // disco mods and recommended types get one page for the whole group. The
                    // loading page is removed either way.
                    newGroups = if (!item.isStoryBoard && !item.isDiscoMod && !GroupItem.isRecommendedType(item.groupType)) {
                        val regularGroups = newGroups.filter { it.pageType == Group.GroupKind.REGULAR }
                        (newGroups + SectionPageLayouter.createGroupsForItem(section, item, regularGroups, pageWidth, pageHeight)) - loadingGroup
                    } else {
                        val itemGroup = Group(section, SectionPageLayouter.createPageTemplate(), item, Group.GroupKind.REGULAR)
                        (newGroups + itemGroup) - loadingGroup
                    }
                    // Only the group item itself leaves the queue.
                    ungroupedItems = ungroupedItems.drop(1)
                } else {
                    val contentGroups = newGroups.filter { it != loadingGroup && it != endGroup }
                    val isFirstContentPage = contentGroups.isEmpty()
                    val showsProfileHeader = section.isProfileSection && isFirstContentPage
                    val showsTopicHeader = section.isTopicSection && isFirstContentPage
                    // The first page shares its space with the section header
                    val availableHeight = if (showsProfileHeader) {
                        pageHeight - FlipboardManager.instance.resources
                            .getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                    } else if (!showsTopicHeader) {
                        pageHeight
                    } else {
                        pageHeight - FlipboardManager.instance.resources
                            .getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                    }
                    // Existing regular pages are passed to the layouter as context for choosing
                    // the next page.
                    val regularGroups = newGroups.filter { it.pageType == Group.GroupKind.REGULAR }
                    val (group, usedItems) = SectionPageLayouter.paginate(
                        section, availableItems(), regularGroups, ArrayList(), pageWidth, availableHeight, false
                    )
                    if (group != null) {
                        newGroups = (newGroups + group) - loadingGroup
                    }
                    // Used items leave the queue even when no page was produced.
                    ungroupedItems = ungroupedItems - usedItems
                }
                if (extraGroup != null) {
                    newGroups = newGroups + extraGroup
                }
            }
        }
        // Static sections get the end page when their feed has ended or holds only cover items. It
        // is held back while a cover item exists but no regular page does.
        if (section.isStatic && (section.isEndOfFeed || section.items.none { !it.isSectionCover })) {
            if (newGroups.lastOrNull() != endGroup) {
                val hasCoverItem = !inHomeCarousel && section.items.any { it.isSectionCover }
                val hasRegularPage = hasCoverItem && newGroups.any { it.pageType == Group.GroupKind.REGULAR }
                // Example: a section with a cover item and no regular page gets no end page yet;
                // one without cover items gets it at once.
                if (!hasCoverItem || hasRegularPage) {
                    newGroups = (newGroups - endGroup) + endGroup
                }
            }
        }
        // Pages built after the end page was added (the feed ended before the pages had a size) go before it.
        if (endGroup in newGroups && newGroups.last() != endGroup) {
            newGroups = (newGroups - endGroup) + endGroup
        }
        // While refreshing, the old pages stay until at least one new page exists.
        if (awaitingFetch) {
            if (newGroups.isNotEmpty()) {
                groups = newGroups
                awaitingFetch = false
            }
        } else if (groups !== newGroups) {
            groups = newGroups
        }
    }

    /**
     * ad.page is used as the insertion index and must lie within 0..groups.size.
     */
    @Synchronized
    private fun insertAdGroup(nextAd: AdManager.PlacedAd) {
        paginatorLog.debug { "Adding the group on ${nextAd.ad.page}, current page is $currentPage" }
        val adGroup = SectionPageLayouter.createAdGroup(section, nextAd)
        val withAd = groups.toMutableList()
        withAd.add(nextAd.ad.page, adGroup)
        groups = withAd
    }

    /**
     * Replaces the first page with a new cover page; groups must hold at least one page.
     */
    @Synchronized
    private fun updateCoverPage(forceToCreate: Boolean) {
        val coverGroup = createCoverGroup(forceToCreate)
        if (coverGroup != null) {
            val withCover = groups.toMutableList()
            withCover[0] = coverGroup
            groups = withCover
        }
    }

    /**
     * Shows the end page once the feed has ended; otherwise loads more when fewer than 10 items
     * are queued and fewer than minPagesAhead pages lie past position. Example: 8 pages at
     * position 4 leave 4, under the minimum of 5, so a fetch starts.
     */
    @Synchronized
    private fun fetchMoreIfNeeded(position: Int) {
        val minPagesAhead = adLookaheadPages().coerceAtLeast(5)
        if (section.isEndOfFeed) {
            if (groups.contains(loadingGroup)) {
                groups = groups - loadingGroup
            }
            if (!groups.contains(endGroup)) {
                groups = groups + endGroup
            }
        } else if (ungroupedItems.size < 10 && groups.size - position < minPagesAhead && section.canFetchMore && !section.isStatic) {
            paginatorLog.debug { "Fetching more" }
            FeedUpdater.loadMoreForSection(section, false)
            if (section.isFetching) {
                showLoadingGroup()
            }
        }
    }

    /**
     * Sends the ad request only once the section is entered, ads need init and a regular page
     * exists; with brand safety on, queued items are also required.
     */
    private fun requestAdsIfReady() {
        val hasItemsForBrandSafety = !(AdConfig.isBrandSafetyEnabled() && ungroupedItems.isEmpty())
        if (entered && adsNeedInit && hasRegularPages() && hasItemsForBrandSafety) {
            if (ConsentManager.isWaitingForConsent()) {
                AdManager.log.debug { "[${section.title}] Waiting for consent status to fetch ads" }
                // The consentReady subscription from restoreState calls this again when consent
                // arrives.
                adManager.waitingForConsent = true
                return
            }
            adManager.requestAds(groups)
            // Any ad still pending from an earlier request is discarded.
            pendingAd = null
            adsNeedInit = false
        }
    }

    /**
     * Builds the carousel cover from the first usable items, taking children out of ordinary group
     * items. Returns null when too few items exist unless forced, and a title-only page when
     * forced with none.
     */
    @Synchronized
    private fun createCoverGroup(forceToCreate: Boolean): Group? {
        val expandedGroupItems = ArrayList<FeedItem>()
        val candidates = ungroupedItems.asSequence()
            .flatMap { item ->
                if (item.isGroup && !item.isStoryBoard && !item.isDiscoMod) {
                    // Expanded group items are remembered so their children can later be removed
                    // from copies, and each child records its parent.
                    expandedGroupItems.add(item)
                    item.items?.forEach { child -> child.parentGroup = item }
                    item.items?.asSequence() ?: emptySequence()
                } else {
                    sequenceOf(item)
                }
            }
            .filter { isCoverCandidate(section, it) }
            .toList()
        // A disco mod among the first three candidates pairs with the first non-disco item for a
        // two-item cover.
        val discoMod = candidates.take(3).firstOrNull { it.isDiscoMod }
        val nonDiscoItem = candidates.firstOrNull { !it.isDiscoMod }
        val (coverItems, isDiscoCover) = if (discoMod != null && nonDiscoItem != null) {
            Pair(listOf(nonDiscoItem, discoMod), true)
        } else {
            val firstItems = candidates.take(3)
            // Example: two candidates give a single-item cover; three or more give the first
            // three.
            Pair(if (firstItems.size < 3) firstItems.take(1) else firstItems, false)
        }
        // Without force, a cover needs three items or the disco pair.
        if (coverItems.size < 3 && !isDiscoCover && !forceToCreate) {
            return null
        }
        return if (coverItems.isEmpty() && !isDiscoCover) {
            // Nothing to show: fall back to a title-only cover
            val titleItem = FeedItem("post")
            titleItem.title = section.title
            Group(section, CoverTemplates.single, mutableListOf(titleItem), Group.GroupKind.FAVORITE_COVER)
        } else {
            for (groupItem in expandedGroupItems) {
                // The group item is copied through JSON so that removing the cover children does
                // not change the original item.
                val copy = JsonHelper.fromJson(JsonHelper.toJson(groupItem), FeedItem::class.java)
                if (copy != null) {
                    copy.items = copy.items?.filter { !coverItems.contains(it) }
                    val replaced = ungroupedItems.toMutableList()
                    replaced[replaced.indexOf(groupItem)] = copy
                    ungroupedItems = replaced
                }
            }
            // Items used on the cover leave the queue.
            ungroupedItems = ungroupedItems - coverItems
            val template = if (isDiscoCover) {
                CoverTemplates.disco()
            } else if (coverItems.size == 3) {
                CoverTemplates.triple
            } else {
                CoverTemplates.single
            }
            Group(section, template, coverItems.toMutableList(), Group.GroupKind.FAVORITE_COVER)
        }
    }

    /**
     * Inserts a one-item page after the page on screen, skipping over ad pages and pages that
     * start with a flint ad. Example: currentPage 2, page 3 an AD page and page 4 regular gives
     * index 4; past the end it appends.
     */
    @Synchronized
    fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        var index = currentPage
        // Skip pages that hold ads
        while (true) {
            index++
            if (index >= groups.size) {
                break
            }
            if (groups[index].pageType == Group.GroupKind.AD) {
                continue
            }
            if (groups[index].items.firstOrNull()?.flintAd == null) {
                break
            }
        }
        val newGroup = Group(section, SectionPageLayouter.createPageTemplate(), insertedItem, Group.GroupKind.REGULAR)
        val withPage = groups.toMutableList()
        withPage.add(index, newGroup)
        groups = withPage
    }

    /**
     * Returns true only when the loading page was added.
     */
    fun showLoadingGroup(): Boolean {
        if (!groups.contains(loadingGroup)) {
            groups = groups + loadingGroup
            return true
        }
        return false
    }

    fun hasCoverPage(): Boolean {
        return groups.hasHomeCarouselCoverPage()
    }

    fun hasRegularPages(): Boolean {
        return groups.any { it.pageType == Group.GroupKind.REGULAR }
    }

    /**
     * Finds the ad on the landed page, from the placed ad, an item's flint ad or the franchise
     * item, and hands it to the manager, then tries a full page ad, lays out more pages and may
     * log the end of the feed.
     */
    fun onPageLanded(position: Int) {
        paginatorLog.debug { "Landed on page $position" }
        val group = groups.getOrNull(position)
        if (group != null) {
            val ad: Ad? = group.ad?.ad
                ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
                ?: group.franchiseMeta?.item?.flintAd
            paginatorLog.debug { "Ad here: ${ad?.ad_id}" }
            adManager.onPageLanded(activity, position, ad, groups) { placedAd ->
                usageTracker.logAdPlaced(placedAd!!)
                // Native ads count at the landed position; full page ads at their own page index.
                var placementIndex = position
                if (!placedAd.isNative) {
                    placementIndex = placedAd.page
                }
                // Example: placement index 9, last ad index 4 and min_items_before_shown 3 give 4
                // content pages between ads and a drift of 1.
                val contentPagesSinceLastAd = placementIndex - adManager.getLastAdIndex() - 1
                val drift = contentPagesSinceLastAd - placedAd.min_items_before_shown
                UsageTracking.logAdPlacement(section, placementIndex, placedAd.position - 1, drift, placedAd)
                placedAd.placementIndex = placementIndex
                placedAd.adDrift = drift
                placedAd.sectionId = section.sectionId
                AdManager.log.debug {
                    "Ad placement usage event: Ad ${placedAd.position - 1} (${placedAd.ad_type} - ${placedAd.item?.type}) at index $placementIndex, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${placedAd.min_items_before_shown}, drift: $drift"
                }
            }
        }
        placeFullPageAd()
        paginate()
        // Sent once, when the last page is reached with nothing queued and no more content coming.
        if (!endOfFeedSent && position == groups.size - 1 && ungroupedItems.isEmpty() && !section.hasMoreContent) {
            val event = UsageTracking.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groups.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.isReloadable) "tap_to_reload" else "never_load_more")
            event.set(
                UsageEvent.CommonEventData.number_items,
                FlipboardManager.instance.user.sections.count { !it.isHidden }
            )
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedSent = true
        }
    }

    /**
     * Restores saved pages and queued items or starts with the loading page, subscribes to section
     * events (after a cached replay when offline or forced), starts a refresh for a fresh start,
     * and listens for consent to retry the ad request.
     */
    @Synchronized
    fun restoreState(savedInstance: Bundle?) {
        val restoredGroups: List<Group>? = if (savedInstance != null) {
            val savedGroups = UiUtil.getParcelableArrayListCompat<Group>(savedInstance, "grouped_items")
            if (savedGroups != null) {
                // Cached items are loaded so that saved item ids can be resolved below.
                section.loadCachedItems()
                // Pages whose item count no longer fills their template are dropped.
                savedGroups.filter { it.items.size == it.template.numberOfItems }
            } else {
                null
            }
        } else {
            null
        }
        if (restoredGroups != null) {
            groups = restoredGroups
            val ungroupedIds = savedInstance?.getStringArrayList("ungrouped_item_ids")
            if (ungroupedIds != null) {
                val restoredItems = ArrayList<FeedItem>()
                for (id in ungroupedIds) {
                    // Ids that no longer match a section item are skipped.
                    val item = section.findItemById(id)
                    if (item != null) {
                        restoredItems.add(item)
                    }
                }
                ungroupedItems = restoredItems
            }
        } else {
            groups = listOf(loadingGroup)
        }
        adsNeedInit = true
        var events: io.reactivex.rxjava3.core.Observable<Section.Event> = section.itemEvents.events()
        val isFreshStart = savedInstance == null && !section.isFetching
        val isConnected = FlipboardManager.instance.networkManager.isConnected()
        // Cached events are used on a fresh start without network, or always when the section
        // forces its cache.
        val useCachedItems = isFreshStart && !isConnected || section.forceCache
        if (useCachedItems) {
            paginatorLog.debug { "Trying to use cached items" }
            // The live stream subscribes only after the cached replay completes.
            events = events.delaySubscription(section.cachedEvents().observeSectionEvents().ignoreElements().toObservable<Any>())
        } else {
            paginatorLog.debug { "Not using cached items" }
        }
        // The subscription ends with the activity's lifecycle.
        fetchSubscription = events.observeSectionEvents().bindToLifecycle(activity).subscribe()
        // A restored paginator does not trigger a section update. The update starts once its events are observed, so that a
        // fetch that ends at once isn't missed (the loading page would stay).
        if (!useCachedItems && savedInstance == null) {
            FeedUpdater.refreshSection(section, inHomeCarousel, false)
        }
        // When consent arrives while the manager is waiting for it, the ad request is retried.
        subscriptions?.add(
            ConsentManager.consentReady.observable().bindToLifecycle(activity).observeOnMainThread()
                .doOnNext { _ ->
                    if (adManager.waitingForConsent) {
                        AdManager.log.debug { "[${section.title}] consent ready is called, fetch an Ad" }
                        requestAdsIfReady()
                        adManager.waitingForConsent = false
                    }
                }
                .doOnError { throwable -> throwable.logNonFatal(null) }
                .subscribe()
        )
    }

    /**
     * Releases the ad manager, each web view ad on a page, and every subscription; the nulled
     * fields leave later calls without work.
     */
    fun destroy() {
        paginatorLog.debug { "Destroying paginator $this" }
        adManager.destroy()
        for (group in groups) {
            for (item in group.items.filter { it.isAdWithWebView }) {
                val adHolder = item.adHolder
                if (adHolder != null) {
                    AdUtils.releaseAd(adHolder)
                }
            }
        }
        fetchSubscription?.dispose()
        fetchSubscription = null
        subscriptions?.forEach { it.dispose() }
        subscriptions = null
        cleanupSubscription?.dispose()
        cleanupSubscription = null
    }

    /**
     * Removes web view ads only from pages before the one on screen that are not the last placed
     * ad; a mixed page is rebuilt from its remaining items.
     */
    @Synchronized
    fun removeAdsFromFlippedGroup(group: Group) {
        val index = groups.indexOf(group)
        if (index >= 0 && index <= currentPage - 1 && index != adManager.getLastAdIndex()) {
            if (group.items.any { it.isAdWithWebView }) {
                FlipboardManager.instance.crashInfo.breadcrumbs
                    .add("Removing ad after flipping away. Group has ${group.items.size} items")
                if (group.items.size != 1) {
                    val remainingItems = group.items.filter { !it.isAdWithWebView }
                    // The rebuilt page needs a template for exactly the remaining item count;
                    // without one the whole page is removed.
                    val template = FlipboardManager.instance.pageTemplates.firstOrNull { it.numberOfItems == remainingItems.size }
                    if (template == null) {
                        IllegalStateException("Couldn't find template for group with ${remainingItems.size} items").logNonFatal()
                        groups = groups - group
                    } else {
                        groups = groups.map { existing ->
                            if (existing === group) {
                                // The rebuilt page keeps the old page's pagebox and the current
                                // page size.
                                Group(section, template, remainingItems, group.pagebox, true, pageWidth, pageHeight, false)
                            } else {
                                existing
                            }
                        }
                    }
                } else {
                    groups = groups - group
                }
                // Ad resources are released after the page has left the list.
                for (item in group.items.filter { it.isAdWithWebView }) {
                    val adHolder = item.adHolder
                    if (adHolder != null) {
                        AdUtils.releaseAd(adHolder)
                    }
                }
            }
        }
    }

    /**
     * Removes the pages of one franchise, lays out again, and shows the hidden-item toast from the
     * activity's coroutine scope.
     */
    @Synchronized
    fun removeRegularFranchisePages(id: String) {
        groups = groups.filter { id != it.franchiseMeta?.item?.id }
        paginate()
        activity.lifecycleScope.launch {
            UiUtil.showToast(activity, R.string.hidden_item_text_hidden)
        }
    }

    /**
     * Saves the section to disk in the background and stores only regular and cover pages plus the
     * ids of queued items, which restoreState reads.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.runInBackground { section.saveToDisk() }
        val bundle = Bundle()
        val savedGroups = groups.filter {
            it.pageType == Group.GroupKind.REGULAR || it.pageType == Group.GroupKind.FAVORITE_COVER
        }
        bundle.putParcelableArrayList("grouped_items", ArrayList(savedGroups))
        bundle.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        return bundle
    }

    /**
     * Updates currentPage, may fetch more, retries the pending ad, may queue a rate-me item, and
     * lays out more pages near the end.
     */
    fun onPageChanged(position: Int) {
        currentPage = position
        fetchMoreIfNeeded(position)
        placePendingAd()
        // The rate prompt (SocialAccountHelper.showRateAppPrompt) leaves the flag set when a rate-me page is due.
        if (position > 0 && HappyUserTracker.consumeCrashFlag()) {
            // Put at the front of the queue so the next page built holds it; the timestamp keeps
            // its id distinct.
            val rateMeItem = FeedItem()
            rateMeItem.type = "synthetic-rate-me"
            rateMeItem.id = "synthethic-rate-me-" + System.currentTimeMillis()
            synchronized(this) {
                ungroupedItems = listOf(rateMeItem) + ungroupedItems
            }
            // Records the launch count, time and an incremented show count for the rate prompt.
            FlipboardManager.instance.sharedPreferences.edit()
                .putInt("rate_launch", FlipboardManager.instance.launchCount)
                .putLong("rate_time", System.currentTimeMillis())
                .putInt("rate_me_shown_count", FlipboardManager.instance.sharedPreferences.getInt("rate_me_shown_count", 0) + 1)
                .apply()
        }
        // Lays out more when two or fewer pages remain from the one on screen.
        if (groups.size - currentPage <= 2) {
            paginate()
        }
    }

    fun onSizeChanged(width: Int, height: Int) = setPageSize(width, height)

    /** Only regular and cover pages are saved, so there is state to save when one exists. */
    fun hasSavableState(): Boolean = hasRegularPages() || hasCoverPage()

    fun removeAdAfterFlip(group: Group) = removeAdsFromFlippedGroup(group)

    fun ensureLoadingGroup(): Boolean = showLoadingGroup()

    fun removeFranchisePages(id: String) = removeRegularFranchisePages(id)

    /**
     * Ignores repeated sizes; a new size reruns pagination on an I/O thread, with a minimum of one
     * item for short feeds.
     */
    fun setPageSize(width: Int, height: Int) {
        if (pageWidth == width && pageHeight == height) {
            return
        }
        pageWidth = width
        pageHeight = height
        io.reactivex.rxjava3.core.Observable.empty<Any>().subscribeOnIo()
            .doOnComplete {
                if (section.isShortFeed) {
                    paginate(1)
                } else {
                    paginate()
                }
            }
            .subscribe()
    }

    /**
     * Property delegate that stores a flag and retries the ad request whenever the flag is set to
     * true.
     */
    inner class ObservableBoolean(private var field: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return field
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            field = value
            // Switching a flag on may unblock the ad request
            if (value) {
                requestAdsIfReady()
            }
        }
    }

    companion object {
        /**
         * Posts, videos, storyboard sections and disco mods qualify for a cover when the content
         * filter allows them and the section does not filter them out.
         */
        fun isCoverCandidate(section: Section, item: FeedItem): Boolean {
            return (item.isPost || item.isVideo || item.isStoryboardSection || item.isDiscoMod) &&
                ContentFilter.isAllowed(item) && !section.isFiltered(item)
        }
    }
}
