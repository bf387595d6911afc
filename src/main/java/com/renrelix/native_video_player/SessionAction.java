/*
 * Defers one RecordingSession callback that takes the session and a string. Mode 0 runs finish,
 * mode 1 runs the started callback, and any other mode runs the ended callback.
 */
package com.renrelix.native_video_player;

public final class SessionAction implements Runnable {
    public final int mode;
    public final RecordingSession session;
    public final String text;

    public SessionAction(RecordingSession session, String text, int mode) {
        this.mode = mode;
        this.session = session;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RecordingSession.runFinish(session, text);
                return;
            case 1:
                RecordingSession.runStartedCallback(session, text);
                return;
            // Every value other than 0 and 1, negatives included, selects the ended callback.
            default:
                RecordingSession.runEndedCallback(session, text);
                return;
        }
    }
}
