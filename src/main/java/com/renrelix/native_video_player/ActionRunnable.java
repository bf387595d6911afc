/*
 * Packages one deferred call as a Runnable. The mode field picks which static hook on
 * RecordingSession or NativeVideoView run() invokes, and target, index and payload are cast to
 * that hook's parameter types. The casts only happen at run time, so a mismatched payload throws
 * ClassCastException when the Runnable runs, not when it is built.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.logic.SpokenCandidate;
import com.renrelix.native_video_player.logic.VideoCandidate;
import com.renrelix.native_video_player.logic.VideoEngine;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object payload;

    /**
     * Always mode 0, which offers the frame at index to the recording session.
     */
    public ActionRunnable(RecordingSession target, RecordingSession.Frame payload, int index) {
        this.mode = 0;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RecordingSession.runOffer((RecordingSession)target, (RecordingSession.Frame)payload, index);
                return;
            case 1:
                NativeVideoView.chooseVideoCandidate((NativeVideoView)target, index, (VideoCandidate)payload);
                return;
            case 2:
                NativeVideoView.applyVideoFallback((NativeVideoView)target, index, (VideoEngine)payload);
                return;
            case 3:
                NativeVideoView.applySpokenTrack((NativeVideoView)target, index, (SpokenCandidate)payload);
                return;
            // Every mode other than 0 to 3 ends here, so payload must then be a Long.
            default:
                NativeVideoView.dispatchGlobalTracks((NativeVideoView)target, index, (Long)payload);
                return;
        }
    }

    /**
     * Passing mode 0 to this constructor would fail in run(), since case 0 casts target to
     * RecordingSession.
     */
    public ActionRunnable(NativeVideoView target, int index, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }
}
