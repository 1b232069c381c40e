/*
 * Concrete WebDomainHistoryDatabase that Room opens. Its open delegate creates the
 * webdomain_history table and Room's master table, records the identity hash, and checks on open
 * that the existing table matches the expected columns. The remaining overrides tell Room which
 * table to clear and track for invalidation, and report no auto-migrations and no converters
 * beyond the DAO's empty list. It hands out a single DAO built on first use.
 */
package com.flipboard.customFeed

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import customfeed.HistoryEntryStore
import kotlin.reflect.KClass

class WebDomainHistoryDatabase_Impl : WebDomainHistoryDatabase() {
    /**
     * Lazy, so the DAO is created on the first getHistoryDao call and reused afterwards for this
     * database instance.
     */
    private val historyDao: Lazy<HistoryEntryStore> = lazy {
        WebDomainHistoryDao(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 1; the first hash is the same string written into room_master_table
        // below.
        val _openCallback: RoomOpenDelegate = object : RoomOpenDelegate(1,
            "46f27b5ff7b017bf388913f5b2ac15b6", "a0db85c35ef37c29217e14a4ef65bfc2") {
            override fun createAllTables(connection: SQLiteConnection) {
                // domainSource is the NOT NULL primary key, so each domain has at most one row;
                // hit_count may be NULL.
                connection.execSQL(
                    "CREATE TABLE IF NOT EXISTS `webdomain_history` (`domainSource` TEXT NOT NULL, `hit_count` INTEGER, PRIMARY KEY(`domainSource`))")
                connection.execSQL(
                    "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps a single master row whose stored hash matches the first
                // hash given to the delegate.
                connection.execSQL(
                    "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '46f27b5ff7b017bf388913f5b2ac15b6')")
            }

            /**
             * Drop all tables
             */
            override fun dropAllTables(connection: SQLiteConnection) {
                // Only the entity table is dropped; room_master_table is left in place.
                connection.execSQL("DROP TABLE IF EXISTS `webdomain_history`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Starts invalidation tracking on the newly opened connection.
                this@WebDomainHistoryDatabase_Impl.internalInitInvalidationTracker(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Clears FTS sync triggers before a migration runs; this schema declares no FTS
                // tables.
                dropFtsSyncTriggers(connection)
            }

            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsWebdomainHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>();
                // The arguments are name, type, not-null and primary-key position: domainSource is
                // NOT NULL at key position 1, while hit_count is nullable and outside the key (0).
                _columnsWebdomainHistory.put("domainSource", TableInfo.Column("domainSource", "TEXT", true, 1,
                    null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebdomainHistory.put("hit_count", TableInfo.Column("hit_count", "INTEGER", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY));
                val _foreignKeysWebdomainHistory: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>();
                val _indicesWebdomainHistory: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>();
                val _infoWebdomainHistory: TableInfo = TableInfo("webdomain_history", _columnsWebdomainHistory, _foreignKeysWebdomainHistory, _indicesWebdomainHistory);
                val _existingWebdomainHistory: TableInfo = TableInfo.read(connection, "webdomain_history");
                // Any difference between the expected and actual table, such as a changed type or
                // nullability, fails validation with both descriptions in the message.
                if (!_infoWebdomainHistory.equals(_existingWebdomainHistory)) {
                    return RoomOpenDelegate.ValidationResult(false,
                        "webdomain_history(com.flipboard.customFeed.WebdomainHistoryEntity).\n"
                                + " Expected:\n" + _infoWebdomainHistory + "\n"
                                + " Found:\n" + _existingWebdomainHistory);
                }
                return RoomOpenDelegate.ValidationResult(true, null);
            }
        }
        return _openCallback;
    }

    override fun clearAllTables() {
        // Clears webdomain_history; false tells Room the schema has no foreign keys.
        super.performClear(false, "webdomain_history")
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap<String, String>()
        val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap<String, Set<String>>()
        // Only webdomain_history is tracked; there are no shadow or view tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "webdomain_history")
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val autoMigrations: MutableList<Migration> = ArrayList<Migration>()
        return autoMigrations
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap<KClass<*>, List<KClass<*>>>()
        // Keyed by the DAO interface type; WebDomainHistoryDao reports an empty list.
        _typeConvertersMap.put(HistoryEntryStore::class, WebDomainHistoryDao.getRequiredConverters())
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    override fun getHistoryDao(): HistoryEntryStore  {
        // Returns the same lazily created WebDomainHistoryDao on every call.
        return historyDao.value
    }
}
