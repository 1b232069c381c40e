/*
 * Manages the identifier_deal junction table, which links user ids to deal ids. It also loads each
 * junction row together with the bloom_filter rows reached through that user's deals. Writes run
 * in their own transactions through CoroutinesRoom.execute. The read makes two passes over one
 * cursor. The first pass registers every distinct userId as a key in a LongSparseArray with an
 * empty list. fillBloomFiltersMap then fills those lists from a join query. The second pass builds
 * one IdentifierWithDeals per junction row from the filled lists. fillBloomFiltersMap splits large
 * key sets into chunks by calling itself.
 */
package app.bloomfilter;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;

import com.selmemex.ats.model.BloomFilterData;
import com.selmemex.ats.model.Identifier;
import com.selmemex.ats.model.IdentifierDeal;
import com.selmemex.ats.model.IdentifierWithDeals;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import kotlin.coroutines.Continuation;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IdentifierDealDaoImpl implements IdentifierDealDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<IdentifierDeal> __insertionAdapterOfIdentifierDeal;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserIdStatement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserIdAndDealIdStatement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStatement;

  public IdentifierDealDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIdentifierDeal = new EntityInsertionAdapter<IdentifierDeal>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE replaces a row that collides on a unique key instead of failing. Unlike the
        // other inserts in these files, userId is bound as given, with no nullif.
        return "INSERT OR REPLACE INTO `identifier_deal` (`userId`,`dealId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, IdentifierDeal value) {
        statement.bindLong(1, value.getUserId());
        if (value.getDealId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getDealId());
        }
      }
    };
    this.__preparedStmtOfDeleteByUserIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM identifier_deal WHERE identifier_deal.userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUserIdAndDealIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM identifier_deal WHERE identifier_deal.userId = ? AND identifier_deal.dealId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM identifier_deal";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertDeal(final IdentifierDeal deal, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid of the inserted row, and that value becomes the
          // suspend result.
          long _result = __insertionAdapterOfIdentifierDeal.insertAndReturnId(deal);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeDeal(final long userId, final String dealId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserIdAndDealIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        _argIndex = 2;
        // A null dealId binds NULL. Because dealId = NULL is never true in SQL, such a call
        // deletes nothing.
        if (dealId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, dealId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByUserIdAndDealIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllDeals(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Removes every junction row. The statement does not touch bloom_filter rows.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllStatement.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAllStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getIdentifiersWithDeals(final Continuation<? super List<IdentifierWithDeals>> $completion) {
    // Each row of identifier_deal becomes one result entry, so a user linked to three deals
    // produces three entries.
    final String _sql = "SELECT * FROM identifier_deal";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<IdentifierWithDeals>>() {
      @Override
      public List<IdentifierWithDeals> call() throws Exception {
        // Passing true lets Room copy the cursor when needed, because this cursor is walked twice
        // with a rewind in between.
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final LongSparseArray<ArrayList<BloomFilterData>> _collectionMap = new LongSparseArray<ArrayList<BloomFilterData>>();
          // The first pass only registers each distinct userId as a key with an empty list.
          // Repeated userIds find the existing list and add nothing.
          while (_cursor.moveToNext()) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfUserId);
            ArrayList<BloomFilterData> _tmpBloomFiltersCollection = _collectionMap.get(_tmpKey);
            if (_tmpBloomFiltersCollection == null) {
              _tmpBloomFiltersCollection = new ArrayList<BloomFilterData>();
              _collectionMap.put(_tmpKey, _tmpBloomFiltersCollection);
            }
          }
          // Rewinds to before the first row so that the second loop's moveToNext starts again at
          // row 0.
          _cursor.moveToPosition(-1);
          // The lists are filled in place. The map holds references to them, so the second pass
          // sees the loaded filters.
          fillBloomFiltersMap(_collectionMap);
          final List<IdentifierWithDeals> _result = new ArrayList<IdentifierWithDeals>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Identifier _tmpIdentifier;
            // The junction row supplies only userId, so every other Identifier field is left null.
            _tmpIdentifier = new Identifier(null,null,null,null,null,null,null);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            _tmpIdentifier.setUserId(_tmpUserId);
            ArrayList<BloomFilterData> _tmpBloomFiltersCollection_1 = null;
            final long _tmpKey_1;
            _tmpKey_1 = _cursor.getLong(_cursorIndexOfUserId);
            // Entries for the same userId receive the same list object. Example: rows (7, a) and
            // (7, b) both map to key 7, whose list holds the bloom_filter rows for deals a and b.
            // Both result entries point at that one list.
            _tmpBloomFiltersCollection_1 = _collectionMap.get(_tmpKey_1);
            if (_tmpBloomFiltersCollection_1 == null) {
              _tmpBloomFiltersCollection_1 = new ArrayList<BloomFilterData>();
            }
            _result.add(new IdentifierWithDeals(_tmpIdentifier,_tmpBloomFiltersCollection_1));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Appends to each list in _map the bloom_filter rows joined through identifier_deal on dealId
  // for that list's userId key. An empty map returns without running a query.
  private void fillBloomFiltersMap(final LongSparseArray<ArrayList<BloomFilterData>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // The query uses one placeholder per key, so a key set above Room's bind-parameter limit is
    // copied into chunks of at most that size, and each chunk is passed back into this method.
    // Example with a limit of 999: 2,003 keys run as chunks of 999 and 999 inside the loop, then
    // the remaining 5 after it.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<BloomFilterData>> _tmpInnerMap = new LongSparseArray<ArrayList<BloomFilterData>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The chunk holds the same list objects as _map, so filling a chunk fills the caller's
        // lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _tmpIndex++;
        _mapIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          fillBloomFiltersMap(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<BloomFilterData>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Handles the final partial chunk. When the key count is an exact multiple of the limit, the
      // last chunk has already been sent inside the loop and _tmpIndex is 0.
      if(_tmpIndex > 0) {
        fillBloomFiltersMap(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The INNER JOIN drops deals that have no bloom_filter row, so a user whose deals have no such
    // row keeps an empty list. The junction userId is selected last so that each result row can be
    // routed back to its key.
    _stringBuilder.append("SELECT `bloom_filter`.`dealId` AS `dealId`,`bloom_filter`.`filePath` AS `filePath`,`bloom_filter`.`dealName` AS `dealName`,`bloom_filter`.`status` AS `status`,`bloom_filter`.`version` AS `version`,`bloom_filter`.`expiryDate` AS `expiryDate`,`bloom_filter`.`salt` AS `salt`,`bloom_filter`.`inputSize` AS `inputSize`,`bloom_filter`.`sizeInBytes` AS `sizeInBytes`,`bloom_filter`.`dateCreated` AS `dateCreated`,`bloom_filter`.`accuracy` AS `accuracy`,`bloom_filter`.`creator` AS `creator`,_junction.`userId` FROM `identifier_deal` AS _junction INNER JOIN `bloom_filter` ON (_junction.`dealId` = `bloom_filter`.`dealId`) WHERE _junction.`userId` IN (");
    final int _inputSize = _map.size();
    // Example: three keys give IN (?,?,?) and an argument count of 3. The keys are bound from
    // index 1 in the map's key order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // _junction.userId
      final int _itemKeyIndex = 12;
      // These indices are fixed by position in the explicit SELECT list above rather than looked
      // up by name. Reordering that list requires changing them too.
      final int _cursorIndexOfDealId = 0;
      final int _cursorIndexOfFilePath = 1;
      final int _cursorIndexOfDealName = 2;
      final int _cursorIndexOfStatus = 3;
      final int _cursorIndexOfVersion = 4;
      final int _cursorIndexOfExpiryDate = 5;
      final int _cursorIndexOfSalt = 6;
      final int _cursorIndexOfInputSize = 7;
      final int _cursorIndexOfSizeInBytes = 8;
      final int _cursorIndexOfDateCreated = 9;
      final int _cursorIndexOfAccuracy = 10;
      final int _cursorIndexOfCreator = 11;
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        ArrayList<BloomFilterData> _tmpRelation = _map.get(_tmpKey);
        // Rows whose userId has no list in this map are skipped.
        if (_tmpRelation != null) {
          final BloomFilterData _item_1;
          final String _tmpDealId;
          if (_cursor.isNull(_cursorIndexOfDealId)) {
            _tmpDealId = null;
          } else {
            _tmpDealId = _cursor.getString(_cursorIndexOfDealId);
          }
          final String _tmpFilePath;
          if (_cursor.isNull(_cursorIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
          }
          final String _tmpDealName;
          if (_cursor.isNull(_cursorIndexOfDealName)) {
            _tmpDealName = null;
          } else {
            _tmpDealName = _cursor.getString(_cursorIndexOfDealName);
          }
          final String _tmpStatus;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
          }
          final Integer _tmpVersion;
          if (_cursor.isNull(_cursorIndexOfVersion)) {
            _tmpVersion = null;
          } else {
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          }
          final Long _tmpExpiryDate;
          if (_cursor.isNull(_cursorIndexOfExpiryDate)) {
            _tmpExpiryDate = null;
          } else {
            _tmpExpiryDate = _cursor.getLong(_cursorIndexOfExpiryDate);
          }
          final String _tmpSalt;
          if (_cursor.isNull(_cursorIndexOfSalt)) {
            _tmpSalt = null;
          } else {
            _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
          }
          final Integer _tmpInputSize;
          if (_cursor.isNull(_cursorIndexOfInputSize)) {
            _tmpInputSize = null;
          } else {
            _tmpInputSize = _cursor.getInt(_cursorIndexOfInputSize);
          }
          final Long _tmpSizeInBytes;
          if (_cursor.isNull(_cursorIndexOfSizeInBytes)) {
            _tmpSizeInBytes = null;
          } else {
            _tmpSizeInBytes = _cursor.getLong(_cursorIndexOfSizeInBytes);
          }
          final Long _tmpDateCreated;
          if (_cursor.isNull(_cursorIndexOfDateCreated)) {
            _tmpDateCreated = null;
          } else {
            _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
          }
          final Double _tmpAccuracy;
          if (_cursor.isNull(_cursorIndexOfAccuracy)) {
            _tmpAccuracy = null;
          } else {
            _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy);
          }
          final String _tmpCreator;
          if (_cursor.isNull(_cursorIndexOfCreator)) {
            _tmpCreator = null;
          } else {
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
          }
          // Each joined row becomes its own BloomFilterData. A deal linked to two users therefore
          // appears in both users' lists as separate objects.
          _item_1 = new BloomFilterData(_tmpDealId,_tmpFilePath,_tmpDealName,_tmpStatus,_tmpVersion,_tmpExpiryDate,_tmpSalt,_tmpInputSize,_tmpSizeInBytes,_tmpDateCreated,_tmpAccuracy,_tmpCreator);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
