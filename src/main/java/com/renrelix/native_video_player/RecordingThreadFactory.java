/*
 * Hands an executor's thread creation to RecordingSession.newWorkerThread, so every thread it
 * yields comes from that one method.
 */
package com.renrelix.native_video_player;

import java.util.concurrent.ThreadFactory;

public final class RecordingThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return RecordingSession.newWorkerThread(runnable);
    }
}
