/*
 * Runs one of two NativeVideoView hooks later with a captured value. Mode 0 treats the value as an
 * AiPictureStatus to apply; any other mode treats it as a Flutter MethodChannel.Result to deliver.
 * The cast happens in run(), so a wrong pairing of mode and value fails only then.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.ai.AiPictureStatus;

import io.flutter.plugin.common.MethodChannel;

public final class ViewResultAction implements Runnable {
    public final int mode;
    public final NativeVideoView view;
    public final Object value;

    public ViewResultAction(NativeVideoView view, Object value, int mode) {
        this.mode = mode;
        this.view = view;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeVideoView.emitAiPictureStatus(view, (AiPictureStatus)value);
                return;
            default:
                // Flutter expects each Result to be answered once, so each Result should go into
                // only one posted run of this branch.
                NativeVideoView.beginDisposeOnLooper(view, (MethodChannel.Result)value);
                return;
        }
    }
}
