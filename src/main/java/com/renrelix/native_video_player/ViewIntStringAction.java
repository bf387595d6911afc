/*
 * Captures a view, an int and a string so that a retry or a contrast fallback can run later. Mode
 * 0 calls scheduleRetryFor and any other mode calls requestContrastFallbackCallback. Both receive
 * the same three values in the same order.
 */
package com.renrelix.native_video_player;

public final class ViewIntStringAction implements Runnable {
    public final int mode;
    public final NativeVideoView view;
    public final int index;
    public final String text;

    public ViewIntStringAction(NativeVideoView view, int index, String text, int mode) {
        this.mode = mode;
        this.view = view;
        this.index = index;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeVideoView.scheduleRetryFor(view, index, text);
                return;
            // Any mode other than 0 defaults to the contrast fallback.
            default:
                NativeVideoView.requestContrastFallbackCallback(view, index, text);
                return;
        }
    }
}
