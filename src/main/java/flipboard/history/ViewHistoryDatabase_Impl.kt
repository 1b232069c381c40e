/*
 * Builds and checks the SQLite schema behind ViewHistoryDatabase and hands out its single DAO.
 * createOpenDelegate supplies the callbacks Room runs when opening the file: create the
 * view_history table and its two indices, drop the table, start invalidation tracking on open, and
 * compare the live table with the expected layout. The tracker, clear, converter and
 * auto-migration methods all deal only with view_history. They register no converters, shadow
 * tables, views or migrations.
 */
package flipboard.history

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.history.ViewHistoryDao
import kotlin.reflect.KClass

@Suppress("unchecked_cast", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName")
public class ViewHistoryDatabase_Impl : ViewHistoryDatabase() {
  /**
   * Kotlin's default lazy builds the DAO once, on the first viewHistoryDao() call, even across
   * threads, and shares it afterwards.
   */
  private val dao: Lazy<ViewHistoryDao> = lazy {
    ViewHistoryDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "a7210a0e52e32f0d1ae6091ae1b117c2", "a54f97963ffea832aca2b37ccf328226") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS lets this run against a file that already has the table without failing.
        // The id primary key is what makes the DAO's INSERT OR REPLACE overwrite earlier views of
        // the same item.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, `valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, `domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `date_index` ON `view_history` (`time_viewed`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)")
        // room_master_table keeps one row holding the same hash string passed to the delegate
        // above. OR REPLACE keeps a single row when this runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a7210a0e52e32f0d1ae6091ae1b117c2')")
      }

      // In SQLite, dropping the table also removes its two indices. room_master_table is left in
      // place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `view_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Invalidation tracking is initialised on every open so that changes to view_history can be
      // reported to observers.
      public override fun onOpen(connection: SQLiteConnection) {
        this@ViewHistoryDatabase_Impl.internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected TableInfo from the entity's columns and indices and compares it with
      // what read() finds on disk. Any difference in a column's type, nullability or primary-key
      // position, or in an index, fails validation. The failure message prints both descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsViewHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are the column name, its type, the not-null flag and the primary-key position,
        // which is 1 for id and 0 for every other column.
        _columnsViewHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsViewHistory.put("time_viewed", TableInfo.Column("time_viewed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViewHistory.put("valid_item", TableInfo.Column("valid_item", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsViewHistory.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsViewHistory.put("publisher_name", TableInfo.Column("publisher_name", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViewHistory.put("domain_name", TableInfo.Column("domain_name", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViewHistory.put("item_type", TableInfo.Column("item_type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysViewHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesViewHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indices are non-unique, single-column and ascending, matching the CREATE INDEX
        // statements in createAllTables.
        _indicesViewHistory.add(TableInfo.Index("date_index", false, listOf("time_viewed"),
            listOf("ASC")))
        _indicesViewHistory.add(TableInfo.Index("type_index", false, listOf("item_type"),
            listOf("ASC")))
        val _infoViewHistory: TableInfo = TableInfo("view_history", _columnsViewHistory,
            _foreignKeysViewHistory, _indicesViewHistory)
        val _existingViewHistory: TableInfo = read(connection, "view_history")
        if (!_infoViewHistory.equals(_existingViewHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |view_history(flipboard.history.ViewHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoViewHistory + """
              |
              | Found:
              |""".trimMargin() + _existingViewHistory)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Only view_history is tracked, with empty maps for FTS shadow tables and views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "view_history")
  }

  /**
   * Deletes every row of view_history; false tells performClear that there are no foreign keys to
   * handle.
   */
  public override fun clearAllTables() {
    super.performClear(false, "view_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ViewHistoryDao::class, ViewHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because the database declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this database contributes no auto-migrations.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created DAO instance.
   */
  public override fun viewHistoryDao(): ViewHistoryDao = dao.value
}
