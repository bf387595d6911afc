/*
 * A Flutter UI display listener that reports only the first displayed frame to the registration
 * given at construction. It sends the report through the plugin's main handler instead of calling
 * it inline. runFirstFrameCallback is the direct route, calling firstFrameDisplayed on the
 * registration straight away.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.logic.AiPreflightGate;

import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

public final class FirstFrameListener implements FlutterUiDisplayListener {

    private boolean firstFramePosted;

    final NativeVideoPlayerPlugin plugin;

    final AiPreflightGate.UiRegistration readiness;

    public FirstFrameListener(NativeVideoPlayerPlugin plugin,
            AiPreflightGate.UiRegistration uiRegistration) {
        this.plugin = plugin;
        this.readiness = uiRegistration;
    }

    public static void runFirstFrameCallback(AiPreflightGate.UiRegistration uiRegistration) {
        reportFirstFrame(uiRegistration);
    }

    private static final void reportFirstFrame(AiPreflightGate.UiRegistration uiRegistration) {
        uiRegistration.firstFrameDisplayed();
    }

    @Override
    public final void onFlutterUiDisplayed() {
        // Only the first displayed frame is reported.
        if (this.firstFramePosted) return;
        // Set before posting and never cleared, not even by onFlutterUiNoLongerDisplayed, so later
        // redisplays post nothing further.
        this.firstFramePosted = true;
        this.plugin.mainHandler.post(new DispatchRunnable(1, this.readiness));
    }

    @Override
    public final void onFlutterUiNoLongerDisplayed() {
    }
}
