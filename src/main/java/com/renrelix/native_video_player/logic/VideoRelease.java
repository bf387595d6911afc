/*
 * Runs the detach step and then the release step. A RuntimeException from detach is ignored so
 * that release still runs. The result tells whether release finished without a RuntimeException,
 * while other Throwables propagate.
 */
package com.renrelix.native_video_player.logic;

import kotlin.jvm.functions.Function0;

public final class VideoRelease {
    public static final VideoRelease INSTANCE = new VideoRelease();

    private VideoRelease() {
    }

    public final boolean attempt(Function0 detach, Function0 release) {
        detach.getClass();
        release.getClass();
        try {
            detach.invoke();
        } catch (RuntimeException ignored) {
        }
        try {
            release.invoke();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
