/*
 * The passage of sound from one open to the next: when the FFmpeg watchdog gives up on FFmpeg,
 * where playback resumes after the background, and which volume the output gets back.
 */
package com.renrelix.native_video_player.logic

object AudioHandoff {
    class Resume(val startPositionMs: Long?, val line: String)

    /**
     * Eight seconds after an open: FFmpeg decodes the audio but the player never reached READY.
     * Nothing is done once the box decoder is forced, or when the box decoder already failed on
     * this open (FFmpeg is then its fallback and there is nowhere left to go).
     */
    fun watchdogShouldFallback(
        ffmpegAudioActive: Boolean,
        readyThisSession: Boolean,
        boxAlreadyForced: Boolean,
        platformAacGaveUp: Boolean,
        playerReady: Boolean,
    ): Boolean = ffmpegAudioActive && !readyThisSession && !playerReady &&
        !boxAlreadyForced && !platformAacGaveUp

    /** VOD picks up at the saved position when there is one; live goes back to the live edge. */
    fun resume(vodMode: Boolean, lastKnownPos: Long): Resume = when {
        vodMode && lastKnownPos > 0L ->
            Resume(lastKnownPos, "Reprise : VOD à ${lastKnownPos / 1000} s.")
        vodMode -> Resume(null, "Reprise : VOD depuis le début (aucune position gardée).")
        else -> Resume(null, "Reprise : direct, au bord du direct.")
    }

    /** Silent while the sound is held back for a reconnect or belongs to another player. */
    fun outputVolume(heldMute: Boolean, otherOwner: Boolean): Float =
        if (heldMute || otherOwner) 0f else 1f
}
