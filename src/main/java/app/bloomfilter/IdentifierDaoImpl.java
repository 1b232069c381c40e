/*
 * Empties the identifier table through Room by running a shared DELETE statement inside its own
 * transaction from a coroutine-friendly clear call. The constructor prepares an insertion adapter
 * and shared delete statements once against the same database, so later calls reuse them instead
 * of recompiling SQL.
 */
package app.bloomfilter;

import com.selmemex.ats.model.Identifier;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import kotlin.coroutines.Continuation;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IdentifierDaoImpl implements Clearable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Identifier> __insertionAdapterOfIdentifier;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySha1Statement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStatement;

  public IdentifierDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIdentifier = new EntityInsertionAdapter<Identifier>(__db) {
      @Override
      public String createQuery() {
        // userId goes through nullif, so a userId of 0 is written as NULL. OR REPLACE swaps out
        // any existing row that collides on a unique key instead of failing.
        return "INSERT OR REPLACE INTO `identifier` (`sha1`,`sha256`,`md5`,`customId`,`type`,`usedForRegularAts`,`usedForOnDeviceAts`,`userId`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Identifier value) {
        if (value.getSha1() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getSha1());
        }
        if (value.getSha256() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getSha256());
        }
        if (value.getMd5() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMd5());
        }
        if (value.getCustomId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getCustomId());
        }
        if (value.getType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getType());
        }
        if (value.getUsedForRegularAts() == null) {
          statement.bindNull(6);
        } else {
          // The two flag getters give values that are unboxed to int here and stored as integers.
          // A null flag takes the other branch and is stored as NULL.
          final int _tmp = value.getUsedForRegularAts();
          statement.bindLong(6, _tmp);
        }
        if (value.getUsedForOnDeviceAts() == null) {
          statement.bindNull(7);
        } else {
          final int _tmp_1 = value.getUsedForOnDeviceAts();
          statement.bindLong(7, _tmp_1);
        }
        statement.bindLong(8, value.getUserId());
      }
    };
    this.__preparedStmtOfDeleteBySha1Statement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM identifier WHERE identifier.sha1 = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM identifier";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    // Passing true routes the block to Room's transaction dispatcher. The inner transaction makes
    // the delete commit or roll back as a whole. The finally block ends the transaction and
    // releases the shared statement even when the delete throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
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
