package ui

import androidx.paging.PagingSource
import androidx.paging.PagingState
import app.history.ViewHistoryDao
import flipboard.history.ViewHistoryEntity

/**
 * Pages through the view history, newest first. A page's key is a time (in seconds): the page
 * holds the entries viewed before it; an empty or null search string matches every entry.
 */
class ViewHistoryPagingSource(private val dao: ViewHistoryDao, private val searchString: String?) :
    PagingSource<Long, ViewHistoryEntity>() {

    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntity> {
        val before = params.key ?: Long.MAX_VALUE
        return try {
            val entries = if (searchString.isNullOrEmpty()) {
                dao.queryHistoryWithoutSearch(before, false, params.loadSize)
            } else {
                dao.queryHistory(before, false, searchString, params.loadSize)
            }
            LoadResult.Page(
                data = entries,
                prevKey = null,
                nextKey = if (entries.size < params.loadSize) null else entries.last().timeViewedSeconds,
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /** A refresh starts again from the newest entry. */
    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? = null
}
