/*
 * Adapts a two-argument invoke to NativeVideoView.allowsUpscale. It unboxes both Integer
 * arguments and places the view between them.
 */
package com.renrelix.native_video_player;

import kotlin.jvm.functions.Function2;

public final class ViewIntPairFunction implements Function2 {
    public final NativeVideoView view;

    public ViewIntPairFunction(NativeVideoView view) {
        this.view = view;
    }

    @Override
    public final Object invoke(Object identity, Object playing) {
        // A null argument fails when it is unboxed.
        return NativeVideoView.allowsUpscale(((Integer)identity).intValue(), view, ((Integer)playing).intValue());
    }
}
