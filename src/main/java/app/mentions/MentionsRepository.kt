package app.mentions

import app.flap.FlapApi
import com.flipboard.data.models.Mention
import com.flipboard.networking.flap.data.SearchResultItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiResult

/**
 * Looks up the people an "@query" can mention: the profiles a section search finds for the query.
 * Fediverse ("activity") items mention fediverse profiles only, other items the rest.
 */
class MentionsRepository(private val flapApi: FlapApi) {

    /**
     * A failed search gives no suggestions rather than an error, so typing goes on undisturbed.
     */
    suspend fun fetchMentions(query: String, isActivity: Boolean): List<Mention> = withContext(Dispatchers.IO) {
        when (val response = flapApi.searchCategoriesWithCount(query, null)) {
            is ApiResult.Success -> response.value.stream
                ?.flatMap { it.searchResultItems ?: emptyList() }
                ?.filter { it.feedType == "profile" && (it.service == "activity") == isActivity }
                ?.mapNotNull { it.toMention() }
                ?: emptyList()
            is ApiResult.Error -> emptyList()
        }
    }

    /**
     * Null without a remote id or title. The search serves no handle, so the name stands in for it.
     */
    private fun SearchResultItem.toMention(): Mention? {
        val sectionId = remoteid ?: return null
        val name = title ?: return null
        return Mention(
            id = sectionId,
            fullName = name,
            userName = name,
            imageUrl = imageURL,
            service = service
        )
    }
}
