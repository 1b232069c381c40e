package app.history

import flipboard.history.ViewHistoryEntity

interface ViewHistoryDao {

    /**
     * Same time and limit rules as queryHistory, without the text filter.
     */
    suspend fun queryHistoryWithoutSearch(timeViewed: Long, isNewerThan: Boolean, limit: Int): List<ViewHistoryEntity>

    /**
     * Fetch a list of [ViewHistoryEntity]
     *
     * @param timeViewed - The timestamp used for the query
     * @param isNewerThan - Change the behavior of the time based query
     * @param searchString - A search string to query the database
     * @param limit - An integer to limit the amount of items
     */
    suspend fun queryHistory(timeViewed: Long, isNewerThan: Boolean, searchString: String, limit: Int): List<ViewHistoryEntity>

    /**
     * Returns the Long produced by the insert.
     */
    suspend fun insertEntry(historyEntity: ViewHistoryEntity): Long
}
