/*
 * Stand-in for datatransport's TransportContext: the backend that events go to, with optional
 * extras, and the priority they are sent at.
 */
package h2;

public final class TransportContext {
    public final String backendName;
    public final byte[] extras;
    public final int priority;

    public TransportContext(String backendName, byte[] extras, int priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }
}
