// Stands in for the core SDK: the database operations the SDK offers over SQLiteDatabase.
package ai.belmetor.library.internal.storage.cache.db;

import android.content.ContentValues;
import android.database.Cursor;

public class SQLiteDatabaseWrapper {
    private final DatabaseManager manager;

    SQLiteDatabaseWrapper(DatabaseManager manager) {
        this.manager = manager;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return manager.database().insert(table, nullColumnHack, values);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return manager.database().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return manager.database().delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return manager.database().update(table, values, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        manager.database().execSQL(sql);
    }

    public void beginTransaction() {
        manager.database().beginTransaction();
    }

    public void setTransactionSuccessful() {
        manager.database().setTransactionSuccessful();
    }

    public void endTransaction() {
        manager.database().endTransaction();
    }

    /** The connection is shared by every caller and stays open. */
    public void close() {
    }
}
