/*
 * Creates, fetches and updates boards through the Flap API, passing each call to requestResultOf
 * with a mapper that keeps the first returned board's BoardInfo. Feed filters become one
 * BoardQuery group, serialized to JSON, which both create and update send. Fetch and update run on
 * the IO dispatcher, while create runs in the caller's context. Update compares the requested
 * values against the stored board and sends only what differs.
 */
package customfeed

import app.flap.FlapApi
import com.flipboard.networking.flap.response.BoardResponse
import kotlinx.coroutines.withContext
import network.requestResultOf
import kotlinx.coroutines.Dispatchers
import qd.BoardInfo
import qd.BoardQuery
import qd.BoardRanking
import qd.FilterMatch
import qd.FilterScope
import resource.Resource as RequestResult
import text.nullIfEmpty
import text.normalizedOrNull

class BoardRepository(private val flapService: FlapApi) {

    /**
     * Yields null when the response has no boards or the first board carries no boardInfo.
     */
    private fun toBoardInfo(it: BoardResponse): BoardInfo? {
        return it.boards.firstOrNull()?.boardInfo
    }

    /**
     * Both conditions are built even when their id list is empty; e.g. Inclusive "a","b" and
     * Exclusive "c" give AND(ANY sections [a,b], NONE sections [c]).
     */
    private fun buildFilterQuery(
        filters: List<FeedFilter>
    ): BoardQuery {
        // Inclusive filters
        val inclusiveFilter = BoardQuery.condition(
            FilterMatch.ANY,
            FilterScope.sections,
            filters.filter { it.inclusion == FilterInclusion.Inclusive }.map {
                it.id
            }
        )

        // Exclusive filters
        val exclusiveFilter = BoardQuery.condition(
            FilterMatch.NONE,
            FilterScope.sections,
            filters.filter { it.inclusion == FilterInclusion.Exclusive }.map {
                it.id
            }
        )

        // Filter group with both inclusive and exclusive filters
        return BoardQuery.group(FilterMatch.AND, listOf(inclusiveFilter, exclusiveFilter))
    }

    suspend fun createNewBoard(
        title: String,
        description: String,
        ranking: BoardRanking,
        subsectionIds: List<String>,
        filters: List<FeedFilter>
    ): RequestResult<BoardInfo> {
        val filterQuery = buildFilterQuery(filters)
        return requestResultOf(
            flapService.createBoard(
                title = title,
                description = description,
                ranking = ranking.name,
                subsectionIds = subsectionIds,
                filter = filterQuery.toJson()
            )
        ) {
            toBoardInfo(it)
        }
    }

    suspend fun getExistingBoard(boardId: String): RequestResult<BoardInfo> {
        return withContext(Dispatchers.IO) {
            requestResultOf(
                flapService.getBoards(boardId)
            ) {
                toBoardInfo(it)
            }
        }
    }

    suspend fun updateExistingBoard(
        existingBoardInfo: ExistingBoardInfo,
        updatedTitle: String?,
        updatedDescription: String?,
        updatedRanking: BoardRanking? = null,
        updatedFeedSources: List<FeedSource>,
        updatedFilterSources: List<FeedFilter>,
    ): RequestResult<BoardInfo> {
        return withContext(Dispatchers.IO) {
            // This stored snapshot is the baseline for every comparison below, and its boardId and
            // version identify the board being updated.
            val originalFeedSources = existingBoardInfo.feedSources
            val originalStaticBoard = existingBoardInfo.board

            // Title and description go out as null unless the normalized new value is non-null and
            // differs from the stored one; ranking is likewise null when unchanged. The filter, by
            // contrast, is always rebuilt from the full updated list.
            requestResultOf(
                flapService.updateBoard(
                    boardId = originalStaticBoard.boardId,
                    version = originalStaticBoard.version,
                    description = updatedDescription?.normalizedOrNull()?.takeIf { it != originalStaticBoard.description },
                    ranking = updatedRanking?.takeIf { it != originalStaticBoard.ranking }?.name,
                    title = updatedTitle?.normalizedOrNull()?.takeIf { it != originalStaticBoard.title },
                    subsectionIdsToAdd = updatedFeedSources.filter { !originalFeedSources.contains(it) }
                        .nullIfEmpty()?.map { it.id },
                    subsectionIdsToRemove = originalFeedSources.filter {
                        // Sources are matched with contains, so equality decides membership; e.g.
                        // original [A,B] and updated [B,C] add [C] and remove [A]. An empty
                        // difference becomes null through nullIfEmpty.
                        !updatedFeedSources.contains(
                            it
                        )
                    }.nullIfEmpty()?.map { it.id },
                    filter = buildFilterQuery(
                        updatedFilterSources
                    ).toJson()
                )
            ) {
                toBoardInfo(it)
            }
        }
    }
}
