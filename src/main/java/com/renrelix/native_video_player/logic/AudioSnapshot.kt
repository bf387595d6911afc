/*
 * What the view knows of its audio for the current open, kept in the view's diag and replaced
 * through copy as events arrive: the source format and decoder, the AudioTrack output, Voix claire
 * as asked at the open, when the track opened and now, the probes' readings, the census, the owner
 * and the route. AudioDiagnosis turns it into the audioDiag text.
 */
package com.renrelix.native_video_player.logic

data class AudioSnapshot(
    // Source and decoder.
    val mimeType: String? = null,
    val codecs: String? = null,
    val sampleRate: Int = 0,
    val channelCount: Int = 0,
    val bitrate: Int = 0,
    val decoderName: String? = null,
    val audioTracks: Int = 0,
    val maxAudioChannels: Int = 0,
    // AudioTrack output.
    val outputSampleRate: Int = 0,
    val outputChannels: Int = 0,
    val outputEncoding: String? = null,
    val passthrough: Boolean = false,
    val underruns: Int = 0,
    // Voix claire asked at the open, on when the AudioTrack opened, and on now.
    val clearVoiceEnabled: Boolean = false,
    val clearVoice: Boolean = false,
    val clearVoiceActive: Boolean = false,
    val skipSilenceActive: Boolean = false,
    val playbackSpeed: Float = 1f,
    // Probes.
    val probeActive: Boolean = false,
    val probeFrames: Long = 0L,
    val probeFramesUseful: Long = 0L,
    val probeReject: String? = null,
    val probeStatus: String? = null,
    val probeLevels: List<Float> = emptyList(),
    val probeClipped: Boolean = false,
    val probeMuted: Boolean = false,
    val probeDrops: Int = 0,
    val probeDetail: String? = null,
    val judgement: AudioSpectrum.Judgement? = null,
    val stages: List<AudioStages.Reading> = emptyList(),
    // Process and route.
    val census: PlayerCensus.Snapshot? = null,
    val owner: AudioRouteState.Owner? = null,
    val pathActual: String? = null,
    val displayHot: Boolean = false,
    val note: String? = null,
) {
    /** The decoder name once the decoder has reported. */
    val decoder: String? get() = decoderName

    /** The AudioTrack's sample rate, 0 until a track has opened. */
    val outSampleRate: Int get() = outputSampleRate
}
