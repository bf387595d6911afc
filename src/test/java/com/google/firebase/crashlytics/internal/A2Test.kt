/* crashlytics a_2 - the deferred native component handle, and the event store's attempt update. */
package com.google.firebase.crashlytics.internal

import com.google.firebase.crashlytics.internal.model.StaticSessionData
import com.google.firebase.inject.Provider
import h2.TransportContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks two uses of a_2 through what they leave behind: the values a native component provider
 * receives, and rows in the event store's tables.
 */
@RunWith(RobolectricTestRunner::class)
class A2Test {
    @Test fun handleAndAttempts() {
        // Gathers the four values the component receives into one string.
        var got = ""
        a_2("s", "g", 7L, StaticSessionData("app", "15", "tv"))
            .handle(Provider { CrashlyticsNativeComponent { id, gen, t, d -> got = "$id $gen $t ${d.appIdentifier}" } })
        // The four arguments arrive in constructor order, with the app identifier taken from the
        // session data.
        assertEquals("s g 7 app", got)

        val store = o2.SQLiteEventStore(RuntimeEnvironment.getApplication(), null); val db = store.database
        // One transport context row with id 1 for backend cct.
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 0, 0, NULL)")
        // Events 1 to 3, each with an attempt count in its last column equal to its id.
        for (i in 1..3) db.execSQL("INSERT INTO events VALUES ($i, 1, 't', 0, 0, x'00', NULL, $i)")
        // A clock fixed at 5000 ms makes next_request_ms predictable.
        val up = g2.Uploader(store, object : q.WallTimeClock() { override fun getTime() = 5000L })
        // Expected to add one attempt to events 1 and 3 (1→2, 3→4) and set cct's next request to
        // 5000 + 1000 = 6000.
        a_2(up, listOf(1L, 3L), TransportContext("cct", null, 0), 1000L).execute()
        // With no event ids only contexts change: a new fcm row with priority 2 and next request
        // 5000 + 30 = 5030.
        a_2(up, emptyList<Long>(), TransportContext("fcm", null, 2), 30L).execute()
        // Joins one column across rows, in _id order, into a single comma-separated string.
        fun col(sql: String) = db.rawQuery("SELECT group_concat(v) FROM ($sql ORDER BY _id)", null).use { it.moveToFirst(); it.getString(0) }
        assertEquals("2,2,4", col("SELECT _id, num_attempts v FROM events"))   // only ids 1 and 3
        assertEquals("cct 0 6000,fcm 2 5030", col("SELECT _id, backend_name || ' ' || priority || ' ' || next_request_ms v FROM transport_contexts"))
    }
}
