/*
 * Fetches feed sources through the injected FlapApi service and wraps each outcome in a Resource
 * success or error. Two private fetchers search the service for a query on the IO dispatcher. One
 * groups topics, magazines, profiles and RSS feeds from categorized streams; the other keeps only
 * RSS feeds from a flat item search. getRemoteFeedSources runs both concurrently and merges their
 * bundles. The remaining methods add an RSS feed by URL, turn board filters into recommended
 * filters, and list a user's visible sections as sources.
 */
package customfeed

import network.ApiResult as ApiResponse
import app.feed.SourceKind
import app.flap.FlapApi
import flipboard.service.UserData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import mapping.ResponseMapper
import model.RssFeedSource
import resource.Resource
import resource.ResourceError

class SourcesRepository(private val flapService: FlapApi) {

    /**
     * This order fixes the order of bundles returned by getRemoteFeedSources, because awaitAll
     * keeps the input order.
     */
    private fun createFetchers() = listOf(
        ::getFlipboardFeedSources,
        ::getFlipboardFeedSourcesAllSections
    )

    private suspend fun getFlipboardFeedSources(query: String): Resource<SourcesBundle> = withContext(Dispatchers.IO) {
        return@withContext when (val response = flapService.searchCategoriesWithCount(query, 50)) {
            is ApiResponse.Success -> {
                // A null stream or item list becomes an empty list, and results mapped to the
                // Unknown type are dropped before grouping.
                val sourceResults = response.value.stream
                    ?.flatMap { it.searchResultItems ?: emptyList() }
                    ?.map { FeedSourceMapper.fromSearchItem(it) }
                    ?.filter { it.type != FeedSourceType.Unknown }
                    ?: emptyList()

                // groupBy creates keys only for types that occur, so absent types fall back to
                // empty lists below; two topics and one profile give empty magazines and rssFeeds.
                val sources = sourceResults.groupBy   { it.type }

                return@withContext Resource.Success(SourcesBundle(
                    source = SourceKind.flipboard,
                    topics = sources[FeedSourceType.Topic] ?: emptyList(),
                    magazines = sources[FeedSourceType.Magazine] ?: emptyList(),
                    profiles = sources[FeedSourceType.Profile] ?: emptyList(),
                    rssFeeds = sources[FeedSourceType.RssFeed] ?: emptyList()
                ))
            }
            else  -> Resource.Error(ResourceError.Unknown())
        }
    }

    private suspend fun getFlipboardFeedSourcesAllSections(query: String): Resource<SourcesBundle> = withContext(Dispatchers.IO) {
        return@withContext when (val response = flapService.searchItems(query, 200)) {
            is ApiResponse.Success -> {
                // Only RSS feed items are kept; every other bundle field keeps the SourcesBundle
                // default.
                val rssFeeds = response.value.searchResultItems
                    ?.map { FeedSourceMapper.fromSearchItem(it) }
                    ?.filter { it.type == FeedSourceType.RssFeed }
                    ?: emptyList()

                return@withContext Resource.Success(SourcesBundle(
                    source = SourceKind.flipboard,
                    rssFeeds = rssFeeds
                ))
            }
            else  -> Resource.Error(ResourceError.Unknown())
        }
    }

    suspend fun addRssFeedSource(url: String): Resource<RssFeedSource> = withContext(Dispatchers.IO) {
        // Only the first returned feed is converted, so any further feeds in the response are
        // ignored.
        ResponseMapper.map(flapService.findOrAddRssFeed(url)) {
            it.feeds
                .firstOrNull()
                ?.toRssFeedSource()
        }
    }

    /**
     * Every recommended item is mapped as a Topic with the given inclusion; a null result list
     * gives a successful empty list.
     */
    suspend fun getRecommendedFilterSources(inclusion: FilterInclusion, urls: List<String>) = withContext(Dispatchers.IO) {
        val response = flapService.getBoardFilters(urls)

        return@withContext when (response) {
            is ApiResponse.Success -> {
                val filters = response.value.results
                    ?.map { BoardFilterMapper.fromRecommendedItem(it, inclusion, FeedSourceType.Topic) }
                    ?: emptyList()

                Resource.Success(filters)
            }
            else  -> Resource.Error(ResourceError.Unknown())
        }
    }

    suspend fun getRemoteFeedSources(query: String): Resource<List<SourcesBundle>> = withContext(Dispatchers.IO) {
        // The async children run in the withContext scope, so both fetchers run at once and an
        // exception from either fails the whole call.
        val coroutines = createFetchers().map { async { it(query) } }
        val results = coroutines.awaitAll()

        val failures = results.filterIsInstance<Resource.Error<SourcesBundle>>()

        // An error only when every fetcher failed
        when (results.size == failures.size) {
            true -> Resource.Error(ResourceError.Unknown())
            else -> {
                // Errors are dropped here, so one success and one error yield a one-element list.
                val successes = results.filterIsInstance<Resource.Success<SourcesBundle>>().map { it.value }
                Resource.Success(successes)
            }
        }
    }

    /**
     * Only sections whose isHidden() is false are kept, and mapNotNull drops those the mapper
     * returns null for.
     */
    fun getUserSources(user: UserData): List<FeedSource> {
        return user.sections
            .filter { section -> section.isHidden() == false }
            .mapNotNull { section -> FeedSourceMapper.fromSection(section) }
    }

}
