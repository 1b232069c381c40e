/*
 * Stores and reads rows of the envelope table through Room. Each operation is a suspend-style
 * method that hands a Callable to CoroutinesRoom.execute together with the caller's Continuation.
 * The insert and update adapters and the shared delete statements are built once in the
 * constructor against the same RoomDatabase, and later calls reuse them. Each write opens its own
 * transaction, marks it successful only after its statement runs, and ends it in a finally block,
 * so a failed write rolls back. The one read looks up the row whose id is 1 and maps its columns
 * back into an EnvelopeData.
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

import com.selmemex.ats.model.EnvelopeData;

import kotlin.coroutines.Continuation;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EnvelopeDaoImpl implements EnvelopeDao {
  // The database that every adapter and shared statement below is bound to; all suspend methods
  // run their work against it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EnvelopeData> __insertionAdapterOfEnvelopeData;

  private final EntityDeletionOrUpdateAdapter<EnvelopeData> __updateAdapterOfEnvelopeData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByIdStatement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserIdStatement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStatement;

  public EnvelopeDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEnvelopeData = new EntityInsertionAdapter<EnvelopeData>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an entity whose id was never set is written
        // without an explicit id value, while any other id is written as given. OR REPLACE means a
        // row that collides on a unique key is deleted and replaced instead of failing the insert.
        return "INSERT OR REPLACE INTO `envelope` (`userId`,`envelope19`,`envelope24`,`envelope25`,`envelope26`,`envelope27`,`lastRefreshTime`,`createdAt`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, EnvelopeData value) {
        // Placeholders 1 to 8 follow the column order in createQuery. Each nullable getter binds
        // NULL when its value is missing, while id at position 9 is bound without a null check.
        if (value.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getUserId());
        }
        if (value.getEnvelope19() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getEnvelope19());
        }
        if (value.getEnvelope24() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getEnvelope24());
        }
        if (value.getEnvelope25() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getEnvelope25());
        }
        if (value.getEnvelope26() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getEnvelope26());
        }
        if (value.getEnvelope27() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getEnvelope27());
        }
        if (value.getLastRefreshTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, value.getLastRefreshTime());
        }
        if (value.getCreatedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, value.getCreatedAt());
        }
        statement.bindLong(9, value.getId());
      }
    };
    this.__updateAdapterOfEnvelopeData = new EntityDeletionOrUpdateAdapter<EnvelopeData>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice. Placeholder 9 rewrites id with its own value and placeholder 10
        // selects the row, so an update never moves a row to a new id. If no row has that id, the
        // statement changes nothing. OR ABORT makes a constraint violation fail the statement and
        // surface as an exception.
        return "UPDATE OR ABORT `envelope` SET `userId` = ?,`envelope19` = ?,`envelope24` = ?,`envelope25` = ?,`envelope26` = ?,`envelope27` = ?,`lastRefreshTime` = ?,`createdAt` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, EnvelopeData value) {
        if (value.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getUserId());
        }
        if (value.getEnvelope19() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getEnvelope19());
        }
        if (value.getEnvelope24() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getEnvelope24());
        }
        if (value.getEnvelope25() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getEnvelope25());
        }
        if (value.getEnvelope26() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getEnvelope26());
        }
        if (value.getEnvelope27() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getEnvelope27());
        }
        if (value.getLastRefreshTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, value.getLastRefreshTime());
        }
        if (value.getCreatedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, value.getCreatedAt());
        }
        statement.bindLong(9, value.getId());
        statement.bindLong(10, value.getId());
      }
    };
    // Shared statements are compiled on first use and handed out by acquire. Each acquire has to
    // be paired with a release so the compiled statement can be reused by the next call.
    this.__preparedStmtOfDeleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM envelope WHERE envelope.id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUserIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM envelope WHERE envelope.userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM envelope";
        return _query;
      }
    };
  }

  // The list is empty because every envelope column binds and reads directly as a String or Long,
  // so no type converter is involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertEnvelope(final EnvelopeData envelope,
      final Continuation<? super Unit> $completion) {
    // Passing true routes the block to Room's transaction dispatcher. The block still opens its
    // own transaction, so the insert commits or rolls back as one unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfEnvelopeData.insert(envelope);
          // This line is reached only if insert did not throw. Without this mark, endTransaction
          // rolls the insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateEnvelope(final EnvelopeData envelope,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the UPDATE bound by the update adapter. The count of changed rows it
          // returns is discarded, so an envelope with no matching row is not reported to the
          // caller.
          __updateAdapterOfEnvelopeData.handle(envelope);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reads only the row with id 1, and returns null when there is none.
  @Override
  public Object getEnvelope(final Continuation<? super EnvelopeData> $completion) {
    // The query has no bind arguments, so the RoomSQLiteQuery is acquired with a count of 0. It
    // must be released once the cursor is done.
    final String _sql = "SELECT * FROM envelope WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets a cancelled calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is used, since a single SELECT needs none, and the block runs on
    // the query dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EnvelopeData>() {
      @Override
      public EnvelopeData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are resolved by name because SELECT * leaves the column order to the table
          // definition. A missing column throws here instead of reading the wrong field.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfEnvelope19 = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope19");
          final int _cursorIndexOfEnvelope24 = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope24");
          final int _cursorIndexOfEnvelope25 = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope25");
          final int _cursorIndexOfEnvelope26 = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope26");
          final int _cursorIndexOfEnvelope27 = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope27");
          final int _cursorIndexOfLastRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRefreshTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final EnvelopeData _result;
          // Only the first row is read. moveToFirst returns false on an empty cursor, and that
          // case takes the null branch below.
          if (_cursor.moveToFirst()) {
            final Long _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            }
            final String _tmpEnvelope19;
            if (_cursor.isNull(_cursorIndexOfEnvelope19)) {
              _tmpEnvelope19 = null;
            } else {
              _tmpEnvelope19 = _cursor.getString(_cursorIndexOfEnvelope19);
            }
            final String _tmpEnvelope24;
            if (_cursor.isNull(_cursorIndexOfEnvelope24)) {
              _tmpEnvelope24 = null;
            } else {
              _tmpEnvelope24 = _cursor.getString(_cursorIndexOfEnvelope24);
            }
            final String _tmpEnvelope25;
            if (_cursor.isNull(_cursorIndexOfEnvelope25)) {
              _tmpEnvelope25 = null;
            } else {
              _tmpEnvelope25 = _cursor.getString(_cursorIndexOfEnvelope25);
            }
            final String _tmpEnvelope26;
            if (_cursor.isNull(_cursorIndexOfEnvelope26)) {
              _tmpEnvelope26 = null;
            } else {
              _tmpEnvelope26 = _cursor.getString(_cursorIndexOfEnvelope26);
            }
            final String _tmpEnvelope27;
            if (_cursor.isNull(_cursorIndexOfEnvelope27)) {
              _tmpEnvelope27 = null;
            } else {
              _tmpEnvelope27 = _cursor.getString(_cursorIndexOfEnvelope27);
            }
            final Long _tmpLastRefreshTime;
            if (_cursor.isNull(_cursorIndexOfLastRefreshTime)) {
              _tmpLastRefreshTime = null;
            } else {
              _tmpLastRefreshTime = _cursor.getLong(_cursorIndexOfLastRefreshTime);
            }
            final Long _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _result = new EnvelopeData(_tmpUserId,_tmpEnvelope19,_tmpEnvelope24,_tmpEnvelope25,_tmpEnvelope26,_tmpEnvelope27,_tmpLastRefreshTime,_tmpCreatedAt);
            // The EnvelopeData constructor takes no id, so the id is set afterwards. It is read
            // without a null check because the WHERE clause matches only id 1.
            _result.setId(_cursor.getLong(_cursorIndexOfId));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the query released in the finally block, so both are freed
          // even when mapping a column throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteEnvelope(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByIdStatement.acquire();
        int _argIndex = 1;
        // Example: deleteEnvelope(5) binds 5 as the only argument and removes at most the row with
        // id 5. An id with no row deletes nothing and still completes normally.
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // The release runs in the finally block after endTransaction, so the shared statement is
          // returned even when the delete throws.
          __preparedStmtOfDeleteByIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllEnvelopes(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement has no WHERE clause, so every envelope row is removed, including the id 1
        // row that getEnvelope reads.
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
}
