/*
 * Stores and reads view-history rows in the view_history table through Room's SQLite connection
 * API. One insert adapter, built in init, and one ViewHistoryItemSerializer are shared by all
 * calls: the ValidItem is written as JSON text into valid_item and parsed back on every row read.
 * The insert runs as a write inside a transaction, while both queries run read-only without one.
 * The two queries differ only in a text filter. Both keep rows strictly before or after a given
 * time, newest first, capped at a limit.
 */
package flipboard.history

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.feed.ValidItem
import flipboard.model.FeedItem
import app.history.ViewHistoryDao
import app.history.ViewHistoryItemSerializer
import kotlin.reflect.KClass

/**
 * Implements ViewHistoryDao against the given RoomDatabase. The SQL strings below name the
 * view_history table and its columns directly, so a rename in ViewHistoryEntity has to be mirrored
 * here.
 */
@Suppress("UNCHECKED_CAST", "SYNTHETIC_PROPERTY_WITHOUT_JAVA_FIELD_CREATION")
public class ViewHistoryDao_Impl(
  __db: RoomDatabase,
) : ViewHistoryDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfViewHistoryEntity: EntityInsertAdapter<ViewHistoryEntity>

  /**
   * A single serializer converts ValidItem to and from the JSON stored in valid_item, for both
   * inserts and query reads.
   */
  private val __viewHistoryItemSerializer: ViewHistoryItemSerializer = ViewHistoryItemSerializer()

  init {
    this.__db = __db
    this.__insertionAdapterOfViewHistoryEntity = object :
        EntityInsertAdapter<ViewHistoryEntity>() {
      // OR REPLACE means a row whose id already exists is replaced rather than failing on the
      // primary key. Viewing the same item again therefore overwrites its earlier entry, including
      // time_viewed.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `view_history` (`id`,`time_viewed`,`valid_item`,`title`,`publisher_name`,`domain_name`,`item_type`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ViewHistoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.timeViewedSeconds)
        val _tmp: String = __viewHistoryItemSerializer.toJson(entity.validItem)
        statement.bindText(3, _tmp)
        val _tmpTitle: String? = entity.title
        // Nullable properties get an explicit NULL instead of text, matching the schema, where
        // only title, publisher_name and domain_name allow nulls.
        if (_tmpTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTitle)
        }
        val _tmpPublisherName: String? = entity.publisherName
        if (_tmpPublisherName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPublisherName)
        }
        val _tmpDomainName: String? = entity.domainName
        if (_tmpDomainName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDomainName)
        }
        statement.bindText(7, entity.type)
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction. The Long comes from insertAndReturnId
   * for the inserted or replacing row.
   */
  public override suspend fun insertEntry(historyEntity: ViewHistoryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertionAdapterOfViewHistoryEntity.insertAndReturnId(_connection,
        historyEntity)
    _result
  }

  public override suspend fun queryHistoryWithoutSearch(
    timeViewed: Long,
    isNewerThan: Boolean,
    limit: Int,
  ): List<ViewHistoryEntity> {
    // The first placeholder chooses the comparison: 1 keeps rows newer than timeViewed and 0 keeps
    // older ones. Both tests are strict, so a row at exactly timeViewed never appears. Sorting is
    // newest first before the limit, so with isNewerThan the result is the newest rows overall,
    // not those just after timeViewed. Example: with rows at 50, 90, 100 and 120, timeViewed 100
    // and limit 2, false gives 90 then 50, and true gives 120.
    val _sql: String = """
        |
        |        select * from view_history
        |        where (CASE WHEN ? THEN time_viewed > ? ELSE time_viewed < ? END) 
        |        order by time_viewed desc limit ? 
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the statement whether reading completes or a bind, column lookup or
      // JSON parse throws.
      try {
        var _argIndex: Int = 1
        // SQLite has no boolean type, so the flag is bound as 1 or 0 for the CASE WHEN test;
        // timeViewed is then bound once per CASE branch.
        val _tmp: Int = if (isNewerThan) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, timeViewed)
        _argIndex = 3
        _stmt.bindLong(_argIndex, timeViewed)
        _argIndex = 4
        // In SQLite a LIMIT of 0 returns no rows and a negative LIMIT sets no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name in the select * result. A missing column throws instead of
        // reading a wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeViewedSeconds: Int = getColumnIndexOrThrow(_stmt, "time_viewed")
        val _columnIndexOfValidItem: Int = getColumnIndexOrThrow(_stmt, "valid_item")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisher_name")
        val _columnIndexOfDomainName: Int = getColumnIndexOrThrow(_stmt, "domain_name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "item_type")
        val _result: MutableList<ViewHistoryEntity> = mutableListOf()
        // step() moves one row at a time and returns false after the last, so no match yields an
        // empty list.
        while (_stmt.step()) {
          val _item: ViewHistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTimeViewedSeconds: Long
          _tmpTimeViewedSeconds = _stmt.getLong(_columnIndexOfTimeViewedSeconds)
          val _tmpValidItem: ValidItem<FeedItem>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfValidItem)
          // valid_item is NOT NULL, so it is read without a null check. A failure in fromJson
          // aborts the whole query rather than skipping the row.
          _tmpValidItem = __viewHistoryItemSerializer.fromJson(_tmp_1)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpPublisherName: String?
          if (_stmt.isNull(_columnIndexOfPublisherName)) {
            _tmpPublisherName = null
          } else {
            _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
          }
          val _tmpDomainName: String?
          if (_stmt.isNull(_columnIndexOfDomainName)) {
            _tmpDomainName = null
          } else {
            _tmpDomainName = _stmt.getText(_columnIndexOfDomainName)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item = ViewHistoryEntity(_tmpId,_tmpTimeViewedSeconds,_tmpValidItem,_tmpTitle,_tmpPublisherName,_tmpDomainName,_tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun queryHistory(
    timeViewed: Long,
    isNewerThan: Boolean,
    searchString: String,
    limit: Int,
  ): List<ViewHistoryEntity> {
    // Each of title, publisher_name and domain_name is matched as a substring of the same
    // searchString, and a row qualifies if any one matches. In SQLite, LIKE treats % and _ in the
    // search text as wildcards and ignores ASCII case. A NULL column never matches, so an empty
    // searchString keeps only rows with at least one of the three columns non-null. The time test,
    // ordering and limit then behave as in queryHistoryWithoutSearch.
    val _sql: String = """
        |
        |        select * from view_history 
        |        where (title like '%' || ? || '%' OR publisher_name like '%' || ? || '%' OR domain_name like '%' || ? || '%') 
        |        AND (CASE WHEN ? THEN time_viewed > ? ELSE time_viewed < ? END) 
        |        order by time_viewed desc limit ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The search text fills placeholders 1 to 3, one per column. This shifts the flag and
        // times to 4 to 6 and the limit to 7.
        _stmt.bindText(_argIndex, searchString)
        _argIndex = 2
        _stmt.bindText(_argIndex, searchString)
        _argIndex = 3
        _stmt.bindText(_argIndex, searchString)
        _argIndex = 4
        val _tmp: Int = if (isNewerThan) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, timeViewed)
        _argIndex = 6
        _stmt.bindLong(_argIndex, timeViewed)
        _argIndex = 7
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeViewedSeconds: Int = getColumnIndexOrThrow(_stmt, "time_viewed")
        val _columnIndexOfValidItem: Int = getColumnIndexOrThrow(_stmt, "valid_item")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisher_name")
        val _columnIndexOfDomainName: Int = getColumnIndexOrThrow(_stmt, "domain_name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "item_type")
        val _result: MutableList<ViewHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ViewHistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTimeViewedSeconds: Long
          _tmpTimeViewedSeconds = _stmt.getLong(_columnIndexOfTimeViewedSeconds)
          val _tmpValidItem: ValidItem<FeedItem>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfValidItem)
          _tmpValidItem = __viewHistoryItemSerializer.fromJson(_tmp_1)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpPublisherName: String?
          if (_stmt.isNull(_columnIndexOfPublisherName)) {
            _tmpPublisherName = null
          } else {
            _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
          }
          val _tmpDomainName: String?
          if (_stmt.isNull(_columnIndexOfDomainName)) {
            _tmpDomainName = null
          } else {
            _tmpDomainName = _stmt.getText(_columnIndexOfDomainName)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item = ViewHistoryEntity(_tmpId,_tmpTimeViewedSeconds,_tmpValidItem,_tmpTitle,_tmpPublisherName,_tmpDomainName,_tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no type converters for this DAO, since JSON conversion goes through the serializer
     * field instead. ViewHistoryDatabase_Impl returns this list from
     * getRequiredTypeConverterClasses.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
