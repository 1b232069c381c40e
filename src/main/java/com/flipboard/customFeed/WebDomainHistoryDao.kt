/*
 * Reads and writes webdomain_history rows for HistoryEntryStore through Room's suspending
 * connection API. Each method runs inside performSuspending, prepares a statement, binds its
 * parameters, steps through the rows to build WebdomainHistoryEntity objects and closes the
 * statement in finally. Reads ask for a read-only connection without a transaction. Insert uses a
 * writable connection in a transaction and goes through a private adapter that holds the INSERT OR
 * REPLACE text and the binding logic.
 */
package com.flipboard.customFeed

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import customfeed.HistoryEntryStore
import customfeed.WebdomainHistoryEntity
import kotlin.reflect.KClass

class WebDomainHistoryDao(
    private val __db: RoomDatabase
) : HistoryEntryStore {
    companion object {
        /**
         * No type converters are needed, so the database's converter map gives this store an empty
         * list.
         */
        fun getRequiredConverters(): List<KClass<*>> = listOf()
    }

    private val insertionAdapter = HistoryInsertionAdapter()

    override suspend fun insert(
        historyEntity: WebdomainHistoryEntity
    ): Long = performSuspending(__db, false, true) {connection ->
            insertionAdapter.insertAndReturnId(connection, historyEntity)
        }

    override suspend fun getRecent(limit: Int): List<WebdomainHistoryEntity>  {
        // At most limit rows come back, highest hit_count first; SQLite sorts NULL as smallest, so
        // rows with a NULL count come last.
        val query = "\n        SELECT * FROM webdomain_history\n        ORDER BY hit_count DESC LIMIT ? \n    "
        return performSuspending(__db, true, false) {connection ->
            val statement = connection.prepare(query)
            try {
                statement.bindLong(1, limit.toLong())
                // Column indexes are looked up by name once, before stepping, and throw if the
                // result lacks the column.
                val domainSourceIndex = getColumnIndexOrThrow(statement, "domainSource")
                val hitCountIndex = getColumnIndexOrThrow(statement, "hit_count")
                val result = ArrayList<WebdomainHistoryEntity>()
                while (statement.step()) {
                    val domainSource = statement.getText(domainSourceIndex)
                    // hit_count is nullable, so NULL maps to null rather than the 0 that getLong
                    // would return.
                    val hitCount: Long? = if (statement.isNull(hitCountIndex)) null else statement.getLong(hitCountIndex)
                    result.add(WebdomainHistoryEntity(domainSource, hitCount))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    override suspend fun findBySourceDomain(sourceDomain: String?): List<WebdomainHistoryEntity> {
        val query = "SELECT * FROM webdomain_history WHERE domainSource=? "
        return performSuspending(__db, true, false){connection ->
            val statement = connection.prepare(query)
            try {
                // A null argument binds NULL, and "domainSource=?" never matches NULL in SQL, so
                // the result is empty; otherwise the primary key limits it to at most one entry.
                if (sourceDomain == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, sourceDomain)
                }
                val domainSourceIndex = getColumnIndexOrThrow(statement, "domainSource")
                val hitCountIndex = getColumnIndexOrThrow(statement, "hit_count")
                val result = ArrayList<WebdomainHistoryEntity>()
                while (statement.step()) {
                    val domainSource = statement.getText(domainSourceIndex)
                    val hitCount: Long? = if (statement.isNull(hitCountIndex)) null else statement.getLong(hitCountIndex)
                    result.add(WebdomainHistoryEntity(domainSource, hitCount))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    private class HistoryInsertionAdapter : EntityInsertAdapter<WebdomainHistoryEntity>() {
        /**
         * INSERT OR REPLACE on the domainSource primary key replaces an existing row: inserting
         * ("a.com", 5) after ("a.com", 3) leaves one row with hit count 5.
         */
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `webdomain_history` (`domainSource`,`hit_count`) VALUES (?,?)"


        override fun bind(
            statement: SQLiteStatement,
            entity: WebdomainHistoryEntity
        ) {
            statement.bindText(1, entity.domainSource)
            val _tmpHitCount: Long? = entity.hitCount
            // A null hitCount is stored as SQL NULL, matching the nullable hit_count column.
            if (_tmpHitCount == null)  {
                statement.bindNull(2);
            } else {
                statement.bindLong(2, _tmpHitCount);
            }
        }
    }
}
