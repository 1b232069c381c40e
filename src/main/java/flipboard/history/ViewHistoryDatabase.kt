/*
 * Room database for the view_history table at schema version 3, with one process-wide instance
 * built lazily on the first getDatabase call. Every time it opens, a callback recreates a trigger
 * that keeps only the newest rows by time_viewed, capped at the configured history limit.
 * Migration 1→2 adds columns and an index. Both migrations then call updateRows, which
 * deserializes each row's valid_item JSON to refill columns and deletes rows whose update failed.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import app.feed.ValidItem
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import app.history.ViewHistoryDao
import app.history.ViewHistoryItemSerializer
import ads2.logNonFatal

@Database(entities = [ViewHistoryEntity::class], version = 3)
public abstract class ViewHistoryDatabase : RoomDatabase() {

    public abstract fun viewHistoryDao(): ViewHistoryDao

    /**
     * Fixed, argument-free query over every row; updateRows uses it to walk the table.
     */
    private class ViewHistoryQuery : SupportSQLiteQuery {
        override val sql: String = "SELECT * FROM view_history"
        override val argCount: Int = 0

        override fun bindTo(statement: SupportSQLiteProgram) {
            // The query has no arguments to bind
        }
    }

    private class ViewHistoryCallback : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            // Dropping first makes the trigger text built this run replace any older one, which
            // CREATE IF NOT EXISTS alone would leave in place.
            db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
            db.execSQL(trimTriggerSql)
        }
    }

    private class ViewHistoryMigration1To2 : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.beginTransaction()
            // The added columns allow null, except item_type, whose '' default lets existing rows
            // meet NOT NULL until updateRows fills it.
            db.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
            db.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
            db.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
            db.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
            db.execSQL("CREATE INDEX type_index ON view_history(item_type)")
            // The schema change is committed before updateRows opens its own transaction.
            db.setTransactionSuccessful()
            db.endTransaction()
            updateRows(db) { values, validItem ->
                values.put("title", ViewHistoryHelper.getValidItemId(validItem))
                values.put("publisher_name", ViewHistoryHelper.getValidItemLink(validItem))
                values.put("domain_name", validItem.sourceDomain)
                values.put("item_type", validItem.type)
            }
        }
    }

    private class ViewHistoryMigration2To3 : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Version 3 only recomputes publisher_name from each stored item.
            updateRows(db) { values, validItem ->
                values.put("publisher_name", ViewHistoryHelper.getValidItemLink(validItem))
            }
        }
    }

    public companion object {
        /**
         * After each insert, deletes every row outside the newest N by time_viewed. With N = 100,
         * the 101st insert removes the oldest row. N is read from config once, when this companion
         * is initialized.
         */
        private val trimTriggerSql = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${ConfigLoader.getConfig().getHistoryMaxItemCount()});
            END;
        """.trimIndent()

        private val historyQuery: SupportSQLiteQuery = ViewHistoryQuery()
        private val historyCallback = ViewHistoryCallback()
        private val migration1To2 = ViewHistoryMigration1To2()
        private val migration2To3 = ViewHistoryMigration2To3()
        private val instanceLazy: Lazy<ViewHistoryDatabase> = lazy { buildDatabase() }

        private fun buildDatabase(): ViewHistoryDatabase {
            return Room
                .databaseBuilder(FlipboardManager.instance.getContext(), ViewHistoryDatabase::class.java, "view_history_database")
                .addCallback(historyCallback)
                .addMigrations(ViewHistoryDatabase.migration1To2)
                .addMigrations(ViewHistoryDatabase.migration2To3)
                .build()
        }

        public fun getDatabase(): ViewHistoryDatabase {
            return instanceLazy.value
        }

        // Rewrites every row with the given values and drops the rows that could not be updated
        private fun updateRows(database: SupportSQLiteDatabase, updateRowValues: (ContentValues, ValidItem<FeedItem>) -> Unit) {
            // One ContentValues is reused and cleared per row, so no column from an earlier row
            // leaks into the next update.
            val values = ContentValues()

            database.query(historyQuery).use { cursor ->
                database.beginTransaction()
                val serializer = ViewHistoryItemSerializer()
                val idsToKeep = mutableListOf<String>()

                while (cursor.moveToNext()) {
                    // A missing column or unparsable JSON is logged, and that row's id is not
                    // kept, so the delete below removes it.
                    try {
                        val id = arrayOf(cursor.getString(cursor.getColumnIndexOrThrow("id")))
                        val validItemString = cursor.getString(cursor.getColumnIndexOrThrow("valid_item"))
                        val validItem = serializer.fromJson(validItemString)

                        values.clear()
                        updateRowValues(values, validItem)
                        // CONFLICT_IGNORE skips an update that would break a constraint without
                        // throwing, so the row is still kept with its old values.
                        database.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "id=?", id)
                        idsToKeep += id[0]!!
                    } catch (exception: Exception) {
                        logNonFatal(exception)
                    }
                }

                if (idsToKeep.isNotEmpty()) {
                    // Three kept ids give "id NOT IN (?,?,?)".
                    val whereClause = "id NOT IN (" + "?,".repeat(idsToKeep.size - 1) + "?)"
                    database.delete("view_history", whereClause, idsToKeep.toTypedArray())
                } else {
                    // When no row could be kept, the whole table is emptied.
                    database.execSQL("DELETE FROM view_history")
                }

                database.setTransactionSuccessful()
                database.endTransaction()
            }
        }
    }
}
