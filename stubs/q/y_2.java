/*
 * Stand-in for datatransport's wall-time clock: a returns the current time in milliseconds since
 * the epoch.
 */
package q;

public class y_2 {
    public long a() {
        return System.currentTimeMillis();
    }
}
