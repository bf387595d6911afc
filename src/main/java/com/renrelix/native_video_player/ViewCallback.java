/*
 * Routes a single-argument invoke to a NativeVideoView hook chosen by mode, casting the argument
 * to that hook's type and returning the hook's result. The view is fixed at construction, so one
 * instance always targets the same view.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.ai.AiPictureStatus;

public final class ViewCallback implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final NativeVideoView view;

    public ViewCallback(int mode, NativeVideoView view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (mode) {
            case 0:
                return NativeVideoView.runTrackWatcher((Integer)p0, view);
            case 1:
                // Unboxing throws NullPointerException if p0 is null.
                return NativeVideoView.emitAppBackground(view, ((Boolean)p0).booleanValue());
            case 2:
                return NativeVideoView.postRendererDiag(view, (String)p0);
            case 3:
                return NativeVideoView.postAiPictureStatus(view, (AiPictureStatus)p0);
            // Modes other than 0 to 3 land here, so the argument must be a String.
            default:
                return NativeVideoView.onRecordingTap(view, (String)p0);
        }
    }
}
