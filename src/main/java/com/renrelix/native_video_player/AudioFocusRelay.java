/*
 * Forwards Android audio focus changes to NativeVideoView.postFocusChange, with the focus code
 * first and the captured view second.
 */
package com.renrelix.native_video_player;

import android.media.AudioManager;

public final class AudioFocusRelay implements AudioManager.OnAudioFocusChangeListener {
    public final NativeVideoView view;

    public AudioFocusRelay(NativeVideoView view) {
        this.view = view;
    }

    @Override
    public final void onAudioFocusChange(int change) {
        // change is an AudioManager focus constant such as AUDIOFOCUS_LOSS, passed on without
        // mapping.
        NativeVideoView.postFocusChange(change, view);
    }
}
