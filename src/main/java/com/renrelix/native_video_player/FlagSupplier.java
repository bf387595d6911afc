/*
 * Supplies one static NativeVideoView readiness flag per instance, chosen by mode. No view is
 * captured, because every hook is static and takes no arguments.
 */
package com.renrelix.native_video_player;

public final class FlagSupplier implements kotlin.jvm.functions.Function0 {
    public final int mode;

    public FlagSupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return NativeVideoView.isFfmpegReady();
            case 1:
                return NativeVideoView.isFfmpegAacReady();
            case 2:
                return NativeVideoView.isFfmpegMp2Ready();
            case 3:
                return NativeVideoView.isFfmpegVideoReady();
            // Modes 4 and above, and negative modes, read the audio gate.
            default:
                return NativeVideoView.isAudioGateOpen();
        }
    }
}
