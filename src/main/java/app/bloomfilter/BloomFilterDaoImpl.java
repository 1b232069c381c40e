/*
 * Room data access for the bloom_filter table, mapping the twelve columns of BloomFilterData to
 * SQLite and back. The constructor builds an insertion adapter, an update adapter and three shared
 * statements, all tied to the one RoomDatabase. Each instance method hands its work to
 * CoroutinesRoom.execute, which completes the passed Continuation with the result. The four write
 * methods wrap their statement in an explicit transaction, and the three statement-based writes
 * release that statement in a finally block. The two reads take a pooled RoomSQLiteQuery, map
 * cursor rows column by column with null checks, then close the cursor and release the query.
 */
package app.bloomfilter;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selmemex.ats.model.BloomFilterData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every field is final and is set once in the constructor against the same database, so an
 * instance serves only that database.
 */
@SuppressWarnings("unchecked")
public final class BloomFilterDaoImpl implements BloomFilterDao {
  /**
   * Target of every adapter, shared statement, query and transaction in this class.
   */
  private final RoomDatabase database;

  /**
   * Rewrites all twelve columns of the row whose dealId matches the entity's dealId. OR ABORT
   * stops the statement on a constraint conflict instead of replacing rows, and nothing changes
   * when no row has that dealId.
   */
  private final EntityDeletionOrUpdateAdapter<BloomFilterData> updateAdapter;

  /**
   * OR REPLACE means an insert that clashes with an existing row on a unique or primary key
   * constraint deletes that row and inserts the new one, so it does not fail with a conflict
   * error.
   */
  private final EntityInsertionAdapter<BloomFilterData> insertionAdapter;

  /**
   * Reusable UPDATE that binds filePath at index 1 and dealId at index 2, matching the order of
   * the placeholders in its SQL.
   */
  private final SharedSQLiteStatement updateFilePathStatement;

  /**
   * Reusable DELETE that binds only dealId, at index 1.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  /**
   * Reusable DELETE with no binds, which empties the whole table.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Only stores the database and builds the adapters and statements; no SQL is executed here.
   */
  public BloomFilterDaoImpl(RoomDatabase database) {
    this.database = database;
    // Bind indexes 1 to 12 follow the column order in the SQL text returned by createQuery(). Reordering the
    // columns requires reordering the binds.
    this.insertionAdapter = new EntityInsertionAdapter<BloomFilterData>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `bloom_filter` (`dealId`,`filePath`,`dealName`,`status`,`version`,`expiryDate`,`salt`,`inputSize`,`sizeInBytes`,`dateCreated`,`accuracy`,`creator`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BloomFilterData entity) {
        // Each nullable field binds SQL NULL when absent, because the typed bind calls need a real
        // value.
        if (entity.getDealId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDealId());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFilePath());
        }
        if (entity.getDealName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDealName());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStatus());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(5);
        } else {
          // version is an Integer, widened to long for bindLong; the read methods turn it back
          // with getInt.
          statement.bindLong(5, entity.getVersion().intValue());
        }
        if (entity.getExpiryDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getExpiryDate());
        }
        if (entity.getSalt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSalt());
        }
        if (entity.getInputSize() == null) {
          statement.bindNull(8);
        } else {
          // inputSize takes the same Integer-to-long path as version and is also read back with
          // getInt.
          statement.bindLong(8, entity.getInputSize().intValue());
        }
        if (entity.getSizeInBytes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSizeInBytes());
        }
        if (entity.getDateCreated() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDateCreated());
        }
        if (entity.getAccuracy() == null) {
          statement.bindNull(11);
        } else {
          // accuracy is bound as a floating-point value and read back with getDouble.
          statement.bindDouble(11, entity.getAccuracy());
        }
        if (entity.getCreator() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreator());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<BloomFilterData>(database) {
      @Override
      public String createQuery() {
        // The twelve SET placeholders mirror the insert's column order, and a thirteenth
        // placeholder fills the WHERE clause.
        return "UPDATE OR ABORT `bloom_filter` SET `dealId` = ?,`filePath` = ?,`dealName` = ?,`status` = ?,`version` = ?,`expiryDate` = ?,`salt` = ?,`inputSize` = ?,`sizeInBytes` = ?,`dateCreated` = ?,`accuracy` = ?,`creator` = ? WHERE `dealId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BloomFilterData entity) {
        if (entity.getDealId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDealId());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFilePath());
        }
        if (entity.getDealName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDealName());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStatus());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getVersion().intValue());
        }
        if (entity.getExpiryDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getExpiryDate());
        }
        if (entity.getSalt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSalt());
        }
        if (entity.getInputSize() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getInputSize().intValue());
        }
        if (entity.getSizeInBytes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSizeInBytes());
        }
        if (entity.getDateCreated() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDateCreated());
        }
        if (entity.getAccuracy() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAccuracy());
        }
        if (entity.getCreator() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreator());
        }
        // Index 13 repeats the dealId from index 1, so the update finds the row by the entity's
        // current dealId and cannot change a row's dealId. A null dealId matches no row, because
        // `= NULL` is never true in SQL.
        if (entity.getDealId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDealId());
        }
      }
    };
    this.updateFilePathStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE bloom_filter SET filePath = ? WHERE bloom_filter.dealId = ?";
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM bloom_filter WHERE bloom_filter.dealId = ?";
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM bloom_filter";
      }
    };
  }

  /**
   * The returned Object is either the result or a suspension marker, as with compiled Kotlin
   * suspend functions. The true argument marks the block as transactional for CoroutinesRoom.
   */
  @Override
  public Object insertBloomFilter(final BloomFilterData filter, Continuation<? super Unit> $completion
      ) {
    return CoroutinesRoom.execute(database, true,
        new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            // The insert commits only if setTransactionSuccessful is reached. If insert throws,
            // that step is skipped and endTransaction rolls the write back.
            database.beginTransaction();
            try {
              insertionAdapter.insert(filter);
              database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              database.endTransaction();
            }
          }
        }, $completion);
  }

  /**
   * Changes only the filePath of the row matching dealId. An unknown or null dealId changes
   * nothing and raises no error, because the affected-row count from executeUpdateDelete is
   * discarded.
   */
  @Override
  public Object storeBloomFilter(final String dealId, final String filePath,
                                 Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true,
        new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            // The shared statement is bound here, before beginTransaction() runs. Both values may be null.
            final SupportSQLiteStatement stmt = updateFilePathStatement.acquire();
            if (filePath == null) {
              stmt.bindNull(1);
            } else {
              stmt.bindString(1, filePath);
            }
            if (dealId == null) {
              stmt.bindNull(2);
            } else {
              stmt.bindString(2, dealId);
            }
            database.beginTransaction();
            try {
              // Runs inside the transaction, so a failure here leaves no partial change once
              // endTransaction runs.
              stmt.executeUpdateDelete();
              database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              database.endTransaction();
              // Release follows endTransaction inside finally, so the shared statement goes back
              // for reuse even when the update throws.
              updateFilePathStatement.release(stmt);
            }
          }
        }, $completion);
  }

  /**
   * Deletes the row keyed by dealId. A null or unknown dealId deletes nothing and reports nothing.
   */
  @Override
  public Object deleteBloomFilter(final String dealId, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true,
        new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            // The statement is acquired and bound before the transaction opens, as in
            // storeBloomFilter, and is released in the same finally that ends the transaction.
            final SupportSQLiteStatement stmt = deleteByIdStatement.acquire();
            if (dealId == null) {
              stmt.bindNull(1);
            } else {
              stmt.bindString(1, dealId);
            }
            database.beginTransaction();
            try {
              stmt.executeUpdateDelete();
              database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              database.endTransaction();
              deleteByIdStatement.release(stmt);
            }
          }
        }, $completion);
  }

  /**
   * Removes every row in one transaction. On an empty table it simply affects zero rows.
   */
  @Override
  public Object deleteAll(Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true,
        new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
            database.beginTransaction();
            try {
              stmt.executeUpdateDelete();
              database.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              database.endTransaction();
              deleteAllStatement.release(stmt);
            }
          }
        }, $completion);
  }

  /**
   * Binds dealId on the calling thread before execute, so the Callable only runs the query and
   * maps the row. A null dealId binds NULL, matches no row and yields a null result.
   */
  @Override
  public Object getBloomFilter(final String dealId,
                               Continuation<? super BloomFilterData> $completion) {
    final String _sql = "SELECT * FROM bloom_filter WHERE bloom_filter.dealId = ?";
    // The 1 is the number of bind arguments the pooled query is sized for, one per placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (dealId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dealId);
    }
    // Gives CoroutinesRoom a way to cancel the read if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument marks this as a read that does not need a transaction.
    return CoroutinesRoom.execute(database, false, _cancellationSignal,
        new Callable<BloomFilterData>() {
          @Override
          public BloomFilterData call() throws Exception {
            final Cursor _cursor = DBUtil.query(database, _statement, false, null);
            try {
              // Columns are found by name because SELECT * fixes no column order. A missing column
              // throws here rather than being read from the wrong position.
              final int _cursorIndexOfDealId = CursorUtil.getColumnIndexOrThrow(_cursor, "dealId");
              final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
              final int _cursorIndexOfDealName = CursorUtil.getColumnIndexOrThrow(_cursor, "dealName");
              final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
              final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
              final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
              final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
              final int _cursorIndexOfInputSize = CursorUtil.getColumnIndexOrThrow(_cursor, "inputSize");
              final int _cursorIndexOfSizeInBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeInBytes");
              final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreated");
              final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
              final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
              final BloomFilterData _result;
              // Only the first row is mapped and any further matches are ignored. With no matching
              // row, the method returns null instead of throwing.
              if (_cursor.moveToFirst()) {
                final String _tmpDealId;
                // isNull is checked first so that a SQL NULL becomes a Java null in the entity,
                // not a default value from a numeric getter.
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
                  // getInt matches the Integer used for version when binding; values outside the
                  // int range would not survive the round trip.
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
                // The argument order must match BloomFilterData's constructor, which takes the
                // same order as the table's columns.
                _result = new BloomFilterData(_tmpDealId,_tmpFilePath,_tmpDealName,_tmpStatus,_tmpVersion,_tmpExpiryDate,_tmpSalt,_tmpInputSize,_tmpSizeInBytes,_tmpDateCreated,_tmpAccuracy,_tmpCreator);
              } else {
                _result = null;
              }
              return _result;
            } finally {
              // The cursor is closed before the query is returned to Room's pool, and both happen
              // even if mapping throws.
              _cursor.close();
              _statement.release();
            }
          }
        }, $completion);
  }

  /**
   * Reads every row into a list. An empty table gives an empty list, never null.
   */
  @Override
  public Object getAllBloomFilters(Continuation<? super List<BloomFilterData>> $completion
      ) {
    final String _sql = "SELECT * FROM bloom_filter";
    // Zero bind arguments, since the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal,
        new Callable<List<BloomFilterData>>() {
          @Override
          public List<BloomFilterData> call() throws Exception {
            final Cursor _cursor = DBUtil.query(database, _statement, false, null);
            try {
              final int _cursorIndexOfDealId = CursorUtil.getColumnIndexOrThrow(_cursor, "dealId");
              final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
              final int _cursorIndexOfDealName = CursorUtil.getColumnIndexOrThrow(_cursor, "dealName");
              final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
              final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
              final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
              final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
              final int _cursorIndexOfInputSize = CursorUtil.getColumnIndexOrThrow(_cursor, "inputSize");
              final int _cursorIndexOfSizeInBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeInBytes");
              final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreated");
              final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
              final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
              // Sized to the row count up front, so adding the rows never grows the list.
              final List<BloomFilterData> _result = new ArrayList<BloomFilterData>(_cursor.getCount());
              // A fresh cursor sits before the first row, so moveToNext visits each row exactly
              // once, including the first.
              while (_cursor.moveToNext()) {
                final BloomFilterData _item;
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
                // Built exactly as in getBloomFilter, with the same constructor argument order.
                _item = new BloomFilterData(_tmpDealId,_tmpFilePath,_tmpDealName,_tmpStatus,_tmpVersion,_tmpExpiryDate,_tmpSalt,_tmpInputSize,_tmpSizeInBytes,_tmpDateCreated,_tmpAccuracy,_tmpCreator);
                _result.add(_item);
              }
              return _result;
            } finally {
              _cursor.close();
              // Runs even if a row fails to map, so the cursor and the pooled query are never left
              // open.
              _statement.release();
            }
          }
        }, $completion);
  }

  /**
   * Empty because every bound and read column uses String, Integer, Long or Double, which need no
   * type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }
}
