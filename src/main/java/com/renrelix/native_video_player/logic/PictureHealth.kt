/*
 * Judges the picture from frame counts and times. It is black when the video decoder is ready and
 * the player is ready, not buffering, yet no frame was shown for BLACK_AFTER_MS since the decoder
 * became ready. It is frozen when frames were shown, the player is playing and not buffering, and
 * no new frame came for FROZEN_AFTER_MS. An elapsed time of 0 means unknown and never judges.
 */
package com.renrelix.native_video_player.logic

object PictureHealth {
    const val BLACK_AFTER_MS = 5_000L
    const val FROZEN_AFTER_MS = 4_000L

    fun black(
        decoderReady: Boolean,
        visibleFrames: Int,
        ready: Boolean,
        buffering: Boolean,
        sinceDecoderReadyMs: Long,
    ): Boolean = decoderReady && visibleFrames == 0 && ready && !buffering && sinceDecoderReadyMs >= BLACK_AFTER_MS

    fun frozen(visibleFrames: Int, playing: Boolean, buffering: Boolean, sinceLastFrameMs: Long): Boolean =
        visibleFrames > 0 && playing && !buffering && sinceLastFrameMs >= FROZEN_AFTER_MS
}
