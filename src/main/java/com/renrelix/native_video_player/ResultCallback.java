/*
 * Adapts a Flutter MethodChannel.Result into a single-argument invoke. Mode 0 completes it with a
 * String; any other mode replies with a Long.
 */
package com.renrelix.native_video_player;

import io.flutter.plugin.common.MethodChannel;

public final class ResultCallback implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final MethodChannel.Result result;

    public ResultCallback(MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (mode) {
            case 0:
                return NativeVideoView.replyWithString(result, (String)p0);
            default:
                // The Long is unboxed first, so a null argument throws NullPointerException before
                // any reply is sent.
                return NativeVideoView.replyWithLong(result, ((Long)p0).longValue());
        }
    }
}
