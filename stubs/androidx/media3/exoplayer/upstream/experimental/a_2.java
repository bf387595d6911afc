/*
 * Stand-in for a library lambda that records, for one transport context, the time of its next
 * call to the backend: the context's row in transport_contexts gets the new next_request_ms, and a
 * context without a row gets one. Values go in as parameters.
 */
package androidx.media3.exoplayer.upstream.experimental;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import h2.TransportContext;

import o2.SQLiteEventStore;

public final class a_2 implements SQLiteEventStore.Function {
    public final long nextCallMs;
    public final TransportContext context;

    public a_2(long nextCallMs, TransportContext context) {
        this.nextCallMs = nextCallMs;
        this.context = context;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("next_request_ms", nextCallMs);
        String[] key = {context.backendName, String.valueOf(context.priority)};
        int updated = db.update("transport_contexts", values, "backend_name = ? AND priority = ?", key);
        if (updated < 1) {
            values.put("backend_name", context.backendName);
            values.put("priority", context.priority);
            values.put("extras", context.extras);
            db.insert("transport_contexts", null, values);
        }
        return null;
    }
}
