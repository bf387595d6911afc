/*
 * A counter of playback generations used to reject work from earlier sessions. open starts ids at
 * 1, and only the latest id counts as current, so 0 and negative ids never do.
 */
package com.renrelix.native_video_player.logic;

public final class PlaybackSession {
    private int generation;

    public final int open() {
        this.generation++;
        return this.generation;
    }

    public final boolean isCurrent(int id) {
        return id > 0 && id == this.generation;
    }

    public final int getGeneration() {
        return this.generation;
    }

    /**
     * Rejects a null session, a stale session, a non-positive elapsed time, and a timestamp
     * earlier than the elapsed time.
     */
    public final boolean acceptsRendererEvent(Integer eventSession, long elapsedMs, long timestampMs) {
        return eventSession != null && isCurrent(eventSession.intValue()) && elapsedMs > 0 && timestampMs >= elapsedMs;
    }
}
