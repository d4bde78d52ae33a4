// Stands in for the core SDK: the one SQLite database of the SDK, initialised by the host.
package ai.belmetor.library.internal.storage.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
    private static final String NAME = "belmetor.db";
    private static volatile DatabaseManager instance;
    private Context context;
    private SQLiteOpenHelper helper;
    private final SQLiteDatabaseWrapper wrapper = new SQLiteDatabaseWrapper(this);

    private DatabaseManager(Context context) {
        bind(context);
    }

    private void bind(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, NAME, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // The tables are created in onOpen, which also runs after onCreate.
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                for (String sql : DatabaseSchema.CREATE_TABLES) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Host side: a new application context replaces the database of the previous one. */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance != null && instance.context == appContext) return;
        if (instance == null) {
            instance = new DatabaseManager(appContext);
        } else {
            // Those holding the manager or its wrapper go on with the new database.
            instance.helper.close();
            instance.bind(appContext);
        }
    }

    public static DatabaseManager getInstance() {
        DatabaseManager manager = instance;
        if (manager == null) throw new IllegalStateException("DatabaseManager is not initialised");
        return manager;
    }

    /** The same open connection every time. */
    public SQLiteDatabaseWrapper openDatabase() {
        return wrapper;
    }

    synchronized SQLiteDatabase database() {
        return helper.getWritableDatabase();
    }
}
