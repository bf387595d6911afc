/*
 * Captures a view and a mode so that a NativeVideoView hook can run later, for example when posted
 * to a handler. Each run() calls exactly one static hook and passes it only the view. Modes 0 to 5
 * are matched explicitly; any other value falls through to the frame-copy hook.
 */
package com.renrelix.native_video_player;

public final class ViewAction implements Runnable {
    public final int mode;
    public final NativeVideoView view;

    public ViewAction(int mode, NativeVideoView view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeVideoView.dispatchInit(view);
                return;
            case 1:
                NativeVideoView.finishDisposeIfIdle(view);
                return;
            case 2:
                NativeVideoView.renderedFirstFrameCallback(view);
                return;
            case 3:
                NativeVideoView.notifyOutputSurface(view);
                return;
            case 4:
                NativeVideoView.fallBackWithoutVisibleFrames(view);
                return;
            case 5:
                NativeVideoView.fallBackAfterGlBindFailure(view);
                return;
            // Mode 6, or any unmatched value including negatives, reaches maybeCopyFrameFor.
            default:
                NativeVideoView.maybeCopyFrameFor(view);
                return;
        }
    }
}
