package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Work on one table of the app's database, run by FlipboardManager.runInTableTransaction: {@link #execute()}
 * runs inside one transaction on {@link #db}, with the table's name in {@link #table}. The helpers below read
 * and write that table; {@link #query} leaves its rows in {@link #cursor}, and the getters read the named
 * column of the cursor's current row.
 */
public abstract class DatabaseCallback {
    protected SQLiteDatabase db;
    protected String table;
    protected Cursor cursor;

    protected abstract void execute();

    /**
     * Runs {@link #execute()} on the table of db in one transaction, which is committed when execute()
     * returns and rolled back when it throws. The cursor of the last query is closed afterwards.
     */
    public final void runInTransaction(SQLiteDatabase db, String table) {
        this.db = db;
        this.table = table;
        db.beginTransaction();
        try {
            execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeCursor();
        }
    }

    /**
     * Runs sql with the given values for its "?" places; the rows are left in {@link #cursor}.
     */
    protected void query(String sql, String... args) {
        closeCursor();
        cursor = db.rawQuery(sql, args);
    }

    /**
     * Inserts a row into the table; returns its row id, or -1 when the insert failed.
     */
    protected int insert(ContentValues values) {
        return (int) db.insert(table, null, values);
    }

    /**
     * Updates the rows of the table that match where; true when at least one row was changed.
     */
    protected boolean update(ContentValues values, String where, String[] whereArgs) {
        return db.update(table, values, where, whereArgs) > 0;
    }

    /**
     * Deletes the rows of the table that match where; returns how many were deleted.
     */
    protected int delete(String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }

    protected int deleteRows(String where, String[] whereArgs) {
        return delete(where, whereArgs);
    }

    protected boolean tableExists(String name) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public byte[] getBlob(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getBlob(index);
    }

    public byte[] getBytes(String column) {
        return getBlob(column);
    }

    public String getString(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public int getInt(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public long getLong(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0L : cursor.getLong(index);
    }

    public boolean getBoolean(String column) {
        return getInt(column) != 0;
    }

    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
