/*
 * Defers a diagnostic message for a view. Mode 0 sends text to emitVideoDiag; any other mode sends
 * it to the audio diagnostic reporter on the playback-watcher callback class.
 */
package com.renrelix.native_video_player;

public final class ViewStringAction implements Runnable {
    public final int mode;
    public final NativeVideoView view;
    public final String text;

    public ViewStringAction(NativeVideoView view, int mode, String text) {
        this.mode = mode;
        this.view = view;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeVideoView.emitVideoDiag(view, text);
                return;
            // text is passed through unchanged, null included.
            default:
                PlaybackConfigCallback.reportAudioDiag(view, text);
                return;
        }
    }
}
