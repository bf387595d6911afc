/*
 * Defers one RecordingSession static call that carries a long position. Mode 0 passes source as a
 * List of waiters; any other mode passes it as the stop callback.
 */
package com.renrelix.native_video_player;

import java.util.List;

public final class SessionTask implements Runnable {
    public final int mode;
    public final Object source;
    public final long position;

    public SessionTask(Object source, long position, int mode) {
        this.mode = mode;
        this.source = source;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RecordingSession.notifyWaiters((List)source, position);
                return;
            // A nonzero mode casts source to Function1, so a List passed with such a mode would throw
            // here.
            default:
                RecordingSession.invokeStopCallback((kotlin.jvm.functions.Function1)source, position);
                return;
        }
    }
}
