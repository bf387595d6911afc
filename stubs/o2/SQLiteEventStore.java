/*
 * Stand-in for datatransport's SQLiteEventStore: events waiting to be sent, kept in an SQLite
 * database with an events table (one row per event, with its num_attempts) and a
 * transport_contexts table (one row per backend and priority, with the time of the next call).
 * inTransaction runs a Function on the database inside one transaction, committed only when the
 * function returns. toIdList turns event ids into the "(1, 2, 3)" list that an SQL IN clause
 * takes.
 */
package o2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SQLiteEventStore {
    /** Work done on the store's database inside one of its transactions. */
    public interface Function {
        Object apply(SQLiteDatabase db);
    }

    private static final int SCHEMA_VERSION = 1;

    private final SQLiteOpenHelper helper;

    /** Opens the store in the named database file, or in memory when name is null. */
    public SQLiteEventStore(Context context, String name) {
        this.helper = new SQLiteOpenHelper(context, name, null, SCHEMA_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, next_request_ms INTEGER NOT NULL, extras BLOB)");
                db.execSQL("CREATE UNIQUE INDEX contexts_backend_priority ON transport_contexts(backend_name, priority)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, payload BLOB NOT NULL, code INTEGER, num_attempts INTEGER NOT NULL, FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public Object inTransaction(Function function) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            Object result = function.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** The ids in order, as longs, so the list can only hold numbers. */
    public static String toIdList(Iterable ids) {
        StringBuilder list = new StringBuilder("(");
        for (Object id : ids) {
            if (list.length() > 1) {
                list.append(", ");
            }
            list.append(((Number) id).longValue());
        }
        return list.append(')').toString();
    }
}
