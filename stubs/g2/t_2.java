/*
 * Stand-in for datatransport's Uploader, as far as the pieces that its critical sections read: c is
 * the event store and g the wall-time clock.
 */
package g2;

public final class t_2 {
    public final Object c;
    public final Object g;

    public t_2(Object eventStore, Object clock) {
        this.c = eventStore;
        this.g = clock;
    }
}
