/*
 * Build-time constants of the native video player module. VOD_DEAD_SEEK_THRESHOLD is how many
 * times in a row a stream may fall behind its live window and be sent back to the live edge before
 * the view gives up on seeking and reconnects; the view caps it at 3.
 */
package com.renrelix.native_video_player;

public final class BuildConfig {
    public static final int VOD_DEAD_SEEK_THRESHOLD = 3;

    private BuildConfig() {
    }
}
