/*
 * Stand-in for datatransport's Uploader, as far as the pieces that its critical sections read: the
 * event store and the wall-time clock.
 */
package g2;

import o2.SQLiteEventStore;

import q.WallTimeClock;

public final class Uploader {
    public final SQLiteEventStore eventStore;
    public final WallTimeClock clock;

    public Uploader(SQLiteEventStore eventStore, WallTimeClock clock) {
        this.eventStore = eventStore;
        this.clock = clock;
    }
}
