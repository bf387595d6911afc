/*
 * Adapts a two-argument invoke to NativeVideoView.allowsUpscale. It unboxes the width and height
 * and places the view between them.
 */
package com.renrelix.native_video_player;

import kotlin.jvm.functions.Function2;

public final class ViewIntPairFunction implements Function2 {
    public final NativeVideoView view;

    public ViewIntPairFunction(NativeVideoView view) {
        this.view = view;
    }

    @Override
    public final Object invoke(Object width, Object height) {
        // A null argument fails when it is unboxed.
        return NativeVideoView.allowsUpscale(((Integer)width).intValue(), view, ((Integer)height).intValue());
    }
}
