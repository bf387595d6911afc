/*
 * Stand-in for a library lambda holder whose kind picks what apply does on an event store's
 * database. Kind 16 compiles the SQL text it was given and executes it on the store's database,
 * which the store's transaction hands in.
 */
package androidx.media3.exoplayer.analytics;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import o2.SQLiteEventStore;

public final class a_2 implements SQLiteEventStore.Function {
    public final int kind;
    public final Object store;
    public final Object query;

    public a_2(int kind, Object store, Object query) {
        this.kind = kind;
        this.store = store;
        this.query = query;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        switch (kind) {
            case 16: {
                SQLiteStatement statement = db.compileStatement((String) query);
                try {
                    statement.execute();
                } finally {
                    statement.close();
                }
                return null;
            }
            default:
                throw new UnsupportedOperationException("a_2 kind " + kind);
        }
    }
}
