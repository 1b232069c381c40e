package customfeed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One visited web domain and how often it was visited (row of webdomain_history).
 */
@Entity(tableName = "webdomain_history")
data class WebdomainHistoryEntity(
    @PrimaryKey
    val domainSource: String,
    @ColumnInfo(name = "hit_count")
    val hitCount: Long?,
) {
    val domain: String
        get() = domainSource

    val count: Long?
        get() = hitCount
}

typealias HistoryEntry = WebdomainHistoryEntity
