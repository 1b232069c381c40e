/*
 * Suspending contract to insert history entries and read them back, either by recency or by source
 * domain.
 */
package customfeed

interface HistoryEntryStore {
    suspend fun insert(historyEntity: HistoryEntry): Long
    suspend fun getRecent(limit: Int): List<HistoryEntry>
    suspend fun findBySourceDomain(sourceDomain: String?): List<HistoryEntry>
}
