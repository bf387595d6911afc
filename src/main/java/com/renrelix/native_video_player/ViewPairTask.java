/*
 * Defers a NativeVideoView hook that takes the view plus two values. Mode 0 passes an output-size
 * session and a measured video size; any other mode passes a string and an audio spectrum
 * judgement. The pair is stored untyped, so the casts in run() decide which combination is valid.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.logic.AudioSpectrum;
import com.renrelix.native_video_player.logic.MeasuredVideoSize;

public final class ViewPairTask implements Runnable {
    public final int mode;
    public final NativeVideoView view;
    public final Object first;
    public final Object second;

    public ViewPairTask(NativeVideoView view, Object first, Object second, int mode) {
        this.mode = mode;
        this.view = view;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeVideoView.observeGlOutputSizeCallback(view, (NativeVideoView.OutputSizeSession)first, (MeasuredVideoSize)second);
                return;
            // Here first must be a String and second a Judgement.
            default:
                NativeVideoView.recordProbeReading(view, (String)first, (AudioSpectrum.Judgement)second);
                return;
        }
    }
}
