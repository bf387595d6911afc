/*
 * Turns every playback Android reports into a NativeVideoView.Heard record and stores the list on
 * the view. It then posts an audioDiag summary to the view's handler only when that summary text
 * changes.
 */
package com.renrelix.native_video_player

import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import com.renrelix.native_video_player.logic.AudioRouteState

internal class PlaybackConfigCallback(private val view: NativeVideoView) :
    AudioManager.AudioPlaybackCallback() {

    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
        if (configs == null) return
        // Chaque lecture entendue par Android, décrite en Heard.
        val voices = configs.map { config ->
            val (outputSampleRate, channelsLabel) = view.routedOf(config)
            // L'auteur de la lecture : son client (uid).
            NativeVideoView.Heard(
                config.audioAttributes.usage,
                config.audioAttributes.contentType,
                outputSampleRate,
                channelsLabel,
                view.playbackClientUid(config)
            )
        }
        view.heard = voices
        // heardReady marks that a callback has arrived, even when the list is empty.
        view.heardReady = true
        // Annonce uniquement au changement de la ligne.
        val owner = view.ownerNow()
        val line = "Annonces : Android en compte ${voices.size}. " +
            AudioRouteState.playbackPhrase(owner)
        // Compared and stored before posting. For example, two callbacks both counting 2 playbacks
        // with the same owner phrase emit only once.
        if (line != view.lastPlaybackLine) {
            view.lastPlaybackLine = line
            view.handler.post(ViewStringAction(view, 1, line))
        }
    }

    companion object {
        /** ViewStringAction 1: the audioDiag line that onPlaybackConfigChanged posts. */
        @JvmStatic
        fun reportAudioDiag(view: NativeVideoView, line: String?) {
            // Checked when the post runs, since the view may be released after posting.
            if (!view.released) {
                view.emit("audioDiag", line)
                if (view.diag.decoder != null || view.diag.outSampleRate > 0) view.sendAudioDiag()
            }
        }
    }
}
