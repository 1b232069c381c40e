/*
 * Decides whether a feed item may appear beside a given ad by matching its text against a
 * per-language pattern and its source domain and URL against blocked domain suffixes. isBrandSafe
 * puts a cache keyed by item id and ad in front of the check, so each pair is computed once.
 * computeBrandSafe does the matching with the help of getStringsToCheck and findKeyword.
 * checkAllBrandSafe runs the check for many items on the computation scheduler and fails when any
 * item is rejected. The two group methods apply the check to items placed after or inside a group
 * that carries an ad.
 */
package flipboard.util

import android.os.SystemClock
import io.reactivex.rxjava3.functions.Consumer
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import text.StringUtils.subscribeOnComputation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import ads2.ConstantHolder
import ads2.EmptyItemSource
import ads2.MatchFound
import java.util.HashMap
import java.util.regex.Pattern

/**
 * Methods for validating that content contains no blacklisted strings.
 */
object BrandSafety {

    private val logger = Logger.create("brand safety")

    /**
     * Maps item id to per-ad results; entries are only added, and each update replaces the inner
     * map with a copy that includes the new pair.
     */
    private val resultCache: HashMap<String, Map<Ad, Boolean>> = hashMapOf()

    @Synchronized
    private fun cacheResult(itemId: String, ad: Ad, safe: Boolean) {
        resultCache[itemId] = resultCache[itemId].orEmpty() + mapOf(ad to safe)
    }

    private fun computeBrandSafe(item: FeedItem, keys: BrandSafetyKeys): Boolean {
        val elapsed = SystemClock.elapsedRealtime()

        // Only the first listed language selects the pattern; e.g. "fr,en" uses fr, and a null
        // language falls back to en.
        val key = item.language?.split(",")?.firstOrNull() ?: "en"
        val regex = keys.getRegexForLanguage(key)

        getStringsToCheck(item).forEach { str ->
            val itemSource = regex?.let { findKeyword(str, it) } ?: EmptyItemSource()
            if (itemSource is MatchFound) {
                if (logger.isEnabled) {
                    logger.d("Brand unsafe keyword:  \"${itemSource.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                }
                if (logger.isEnabled) {
                    logger.d("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - elapsed} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                }
                return false
            }
        }

        keys.domains.forEach { key ->
            listOfNotNull(item.sourceDomain, item.sourceURL).forEach {
                // Case-insensitive suffix match; e.g. key "example.com" rejects a sourceDomain of
                // "news.Example.com".
                if (it.endsWith(key, ignoreCase = true)) {
                    if (logger.isEnabled) {
                        logger.d("Brand unsafe domain: $key in item ${item.title}")
                    }
                    if (logger.isEnabled) {
                        logger.d("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - elapsed} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                    }
                    return false
                }
            }
        }
        if (logger.isEnabled) {
            logger.d("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - elapsed} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
        }
        return true
    }

    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? {
        return resultCache[itemId]?.get(ad)
    }

    private fun getStringsToCheck(item: FeedItem): List<String> {
        val tagStrings = item.relatedTopics
            .mapNotNull(FeedSectionLink::title)

        val profileStrings = item.sectionLinks
            ?.filter { it.feedType == "profile" }
            .orEmpty()
            .mapNotNull(FeedSectionLink::title)

        // Only the six item fields are cut to their first 300 characters; topic and profile titles
        // are checked in full.
        return (tagStrings + profileStrings).plus(listOfNotNull(
            item.title,
            item.plainText,
            item.strippedExcerptText,
            item.sourceURL,
            item.authorDisplayName,
            item.captionText
        ).map { it.take(300) })
    }

    private fun findKeyword(str: String, pattern: Pattern): ConstantHolder {
        val matcher = pattern.matcher(str)
        return if (matcher.find()) {
            MatchFound(matcher.group())
        } else {
            EmptyItemSource()
        }
    }

    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // An item without an id is rejected and nothing is cached for it.
        val itemId = item.id ?: return false
        getCachedResult(itemId, ad)?.let { return it }

        // Locking on the item and checking the cache again means threads racing on the same item
        // compute its result once; the first lookup skips the lock when a result already exists.
        synchronized(item) {
            getCachedResult(itemId, ad)?.let { return it }

            return computeBrandSafe(item, keys).also { cacheResult(itemId, ad, it) }
        }
    }

    fun check(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable = checkAllBrandSafe(items, ad, keys)

    fun checkAllBrandSafe(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
        // Each item is checked on its own computation-scheduler subscription; the first failure
        // ends the merged Completable with that error.
        return Completable.merge(items.map {
            Observable.just(it)
                .subscribeOnComputation()
                .doOnNext(BrandSafetyConsumer(ad, keys))
                .ignoreElements()
        })
    }

    private class BrandSafetyConsumer(private val ad: Ad, private val keys: BrandSafetyKeys) : Consumer<FeedItem> {
        override fun accept(t: FeedItem) {
            checkItem(t)
        }

        fun checkItem(item: FeedItem) {
            // require throws IllegalArgumentException for a rejected item, and doOnNext turns that
            // into the stream's error.
            require(isBrandSafe(item, ad = ad, keys = keys)) { "Blacklisted string has been found" }
        }
    }

    fun isSafeAfterPrecedingGroup(item: FeedItem, precedingGroup: Group?): Boolean {
        // Uses the ad and keys of the first item in the preceding group that carries a flintAd;
        // with no group, no such item or no keys, the result is true.
        return precedingGroup.let {
            it?.items?.firstOrNull { info -> info.flintAd != null }
        }?.let {
            it.flintAd?.run {
                it.adHolder?.brandSafetyKeys?.let {
                    isBrandSafe(item, this, it)
                }
            }
        } ?: true
    }

    fun isSafeWithinGroup(item: FeedItem, precedingGroup: Group?): Boolean {
        // Here the ad and keys come from the item itself, and every item of the group must pass; a
        // missing group, ad or keys yields true.
        return precedingGroup?.let { group ->
            item.flintAd?.run {
                item.adHolder?.brandSafetyKeys?.let {
                    for (value in group.items) {
                        if (isBrandSafe(value, this, it) == false) return false
                    }
                    return true
                }
            }
        } ?: true
    }
}
