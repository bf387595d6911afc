/*
 * Defers a NativeVideoView timer hook that takes two ints around the view. Mode 0 arms the surface
 * timeout; any other mode arms the ready watchdog.
 */
package com.renrelix.native_video_player;

public final class ViewIntPairAction implements Runnable {
    public final int mode;
    public final int first;
    public final NativeVideoView view;
    public final int second;

    public ViewIntPairAction(NativeVideoView view, int first, int second, int mode) {
        this.mode = mode;
        this.first = first;
        this.view = view;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // first and second keep their positions on either side of view in both calls.
                NativeVideoView.onSurfaceTimeout(first, view, second);
                return;
            default:
                NativeVideoView.onFfmpegReadyTimeout(first, view, second);
                return;
        }
    }
}
