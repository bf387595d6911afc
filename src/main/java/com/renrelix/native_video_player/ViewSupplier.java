/*
 * Turns a no-argument invoke into one of eight NativeVideoView static hooks picked by mode, and
 * returns the hook's result. Modes 0 to 6 need target to be a NativeVideoView; any other mode
 * treats target as an ExoPlayer for the final player teardown step.
 */
package com.renrelix.native_video_player;

import androidx.media3.exoplayer.ExoPlayer;

public final class ViewSupplier implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final Object target;

    public ViewSupplier(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return NativeVideoView.onHandoffSilence((NativeVideoView)target);
            case 1:
                return NativeVideoView.suspendOnBackground((NativeVideoView)target);
            case 2:
                return NativeVideoView.isHdrOrDrm((NativeVideoView)target);
            case 3:
                return NativeVideoView.contentFrameRate((NativeVideoView)target);
            case 4:
                return NativeVideoView.aiSessionIdOf((NativeVideoView)target);
            case 5:
                return NativeVideoView.resumeOnForeground((NativeVideoView)target);
            case 6:
                return NativeVideoView.isSourceKnown((NativeVideoView)target);
            // This is the only branch whose target is an ExoPlayer rather than a view, so building
            // it with a view would throw ClassCastException.
            default:
                return NativeVideoView.clearPlayerSurface((ExoPlayer)target);
        }
    }
}
