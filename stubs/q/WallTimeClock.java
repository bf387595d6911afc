/*
 * Stand-in for datatransport's wall-time clock: getTime returns the current time in milliseconds since
 * the epoch.
 */
package q;

public class WallTimeClock {
    public long getTime() {
        return System.currentTimeMillis();
    }
}
