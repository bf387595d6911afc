/*
 * Stand-in for datatransport's SynchronizationGuard.CriticalSection: work that runs while the
 * event store is held, returning its result.
 */
package p2;

public interface CriticalSection {
    Object execute();
}
