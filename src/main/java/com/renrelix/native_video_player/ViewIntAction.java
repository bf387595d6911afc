/*
 * Defers one NativeVideoView hook that takes an int and the view. The mode chooses the hook, and
 * the int reaches it unchanged as the first argument.
 */
package com.renrelix.native_video_player;

public final class ViewIntAction implements Runnable {
    public final int mode;
    public final int index;
    public final NativeVideoView view;

    /**
     * Always mode 1, so this shorter form only ever runs onOpenWaitTimeout.
     */
    public ViewIntAction(int index, NativeVideoView view) {
        this.mode = 1;
        this.index = index;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeVideoView.catchUpLiveEdge(index, view);
                return;
            case 1:
                NativeVideoView.onOpenWaitTimeout(index, view);
                return;
            case 2:
                NativeVideoView.dispatchFfmpegFailure(index, view);
                return;
            case 3:
                NativeVideoView.dispatchFocusChange(index, view);
                return;
            // Modes 4 and above, and negative modes, come here.
            default:
                NativeVideoView.dispatchBoxFallback(index, view);
                return;
        }
    }

    /**
     * Unlike the two-argument form, this constructor lets the caller pick the mode.
     */
    public ViewIntAction(int index, NativeVideoView view, int mode) {
        this.mode = mode;
        this.view = view;
        this.index = index;
    }
}
