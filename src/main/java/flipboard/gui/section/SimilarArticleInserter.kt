/*
 * After a remotely configured delay, fetches stories related to a feed item and hands the first
 * suitable one to the insert callback on the main thread. Only one request is pending at a time:
 * each new call disposes the previous one, and cancelPending can drop it. Inserted items are
 * recorded both here and in the section's inserted list. hasSameSource checks the section list so
 * later picks skip stories whose source is already present.
 */
package flipboard.gui.section

import ads.reporting.AdRequestHelper
import flipboard.abtest.RemoteConfigFlags
import flipboard.json.JsonIterator
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.mapNotNull
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import observers.EmptyConsumer
import okhttp3.ResponseBody
import text.isNotNullOrEmpty
import rxextensions.applyLogging as logIfError
import text.observeOnMain
import java.util.concurrent.TimeUnit

/**
 * Class responsible for inserting similar articles into a section
 */
class SimilarArticleInserter(private val section: Section, private val articleInsertHandler: (item: FeedItem) -> Unit) {

    /**
     * Items this instance has inserted, kept until clearInsertedItems or reset.
     */
    private val insertedItems = HashSet<FeedItem>()
    private val log = Logger.create(SimilarArticleInserter::class.java.simpleName)
    /**
     * The current delayed request; doFinally sets it back to null when the request completes,
     * fails or is disposed.
     */
    private var disposable: Disposable? = null

    /**
     * Cancels a pending insertion when active.
     */
    fun cancelPending(isActive: Boolean) {
        // When isActive is false, the pending request keeps running.
        if (isActive) {
            log.info("Canceling similar article insertion")
            disposable?.dispose()
        }
    }

    /**
     * Clears the inserted items.
     */
    fun clearInsertedItems() {
        insertedItems.clear()
    }

    fun reset() = clearInsertedItems()

    private fun clearSubscription() {
        disposable = null
    }

    /**
     * Called to attempt to insert a similar article
     */
    fun insertSimilarStories(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid
        if (remoteId.isNullOrEmpty()) {
            log.info("No provided section links to retrieve similar stories.")
            return
        }
        val insertDelaySeconds = RemoteConfigFlags.getInsertSimilarArticleDelaySeconds()
        // A negative delay turns insertion off. A feed item that was itself inserted here does not
        // start a new fetch.
        if (insertDelaySeconds < 0 || isInserted(feedItem)) {
            return
        }
        // Disposing first means only the latest call's request can insert.
        disposable?.dispose()
        disposable = Observable
                .just(remoteId)
                .delay(insertDelaySeconds, TimeUnit.SECONDS)
                .flatMap { queryRelatedStories(it) }
                .mapNotNull { items ->
                    items.filter {
                        // Skips stories the user has hidden and stories whose source URL already
                        // appears in the section.
                        !FlipboardManager.instance.user.isItemHidden(it, true) && !hasSameSource(it)
                    }.firstOrNull()
                }
                .observeOnMain()
                .doOnNext {
                    if (it.sourceDomain != null) {
                        // Adds the story's domain to the ad unit's source_domains list. For
                        // example, [a.com] plus b.com gives [a.com, b.com]. A domain already
                        // listed is not added again, and a missing list starts empty.
                        AdRequestHelper.getGamAdUnit(section)?.let { adRequest ->
                            adRequest.kvs?.let { kvs ->
                                val sourceDomains = kvs["source_domains"] as? List<Any?> ?: ArrayList()
                                val updatedDomains = if (!sourceDomains.contains(it.sourceDomain)) sourceDomains + it.sourceDomain else sourceDomains
                                // Builds a mutable copy and reassigns kvs instead of editing the
                                // existing map.
                                val map = kvs.toMutableMap()
                                map["source_domains"] = updatedDomains
                                adRequest.kvs = map
                            }
                        }
                    }
                    log.info("Attempting to insert similar feed item: ${it.title}")
                    articleInsertHandler(it)
                    // Recording the item also stops it from starting its own fetch later through
                    // isInserted.
                    insertedItems.add(it)
                    section.getInsertedItems().add(it)
                }
                .doFinally { clearSubscription() }
                .subscribeWith(EmptyConsumer())
    }

    private fun hasSameSource(feedItem: FeedItem): Boolean {
        // AMP items are compared by sourceAMPURL, other items by sourceURL, against both the
        // section's items and its inserted items.
        return if (feedItem.isAMP) {
            section.getItems().firstOrNull { it.sourceAMPURL == feedItem.sourceAMPURL } != null || section.getInsertedItems().firstOrNull { it.sourceAMPURL == feedItem.sourceAMPURL } != null
        } else {
            section.getItems().firstOrNull { it.sourceURL == feedItem.sourceURL } != null || section.getInsertedItems().firstOrNull { it.sourceURL == feedItem.sourceURL } != null
        }
    }

    private fun isInserted(feedItem: FeedItem): Boolean = insertedItems.contains(feedItem)

    private fun queryRelatedStories(remoteId: String): Observable<List<FeedItem>> {
        // Emits one child list per group item in the response. With several groups, each list is
        // filtered separately and can insert its own story.
        return FlipboardManager.instance.configProvider.apiService.getRelatedStories(remoteId)
                .logIfError()
                .flatMap(RelatedItemsParser)
                .filter(GroupItemFilter)
                .map(ItemsExtractor)
    }

    private object RelatedItemsParser : (ResponseBody) -> Observable<FeedItem> {
        override fun invoke(response: ResponseBody): Observable<FeedItem> {
            // The whole stream is read into a list before anything is emitted.
            val iterator = JsonUtils.fromJsonStreaming(response.byteStream(), FeedItem::class.java)
            return Observable.fromIterable(JsonIterator.readAll(iterator))
        }
    }

    private object GroupItemFilter : (FeedItem) -> Boolean {
        override fun invoke(item: FeedItem): Boolean {
            return item.isGroup && item.items.isNotNullOrEmpty()
        }
    }

    private object ItemsExtractor : (FeedItem) -> List<FeedItem> {
        override fun invoke(item: FeedItem): List<FeedItem> {
            // GroupItemFilter has already required a non-empty list, so the empty fallback only
            // satisfies the nullable type.
            return item.items ?: emptyList()
        }
    }
}
