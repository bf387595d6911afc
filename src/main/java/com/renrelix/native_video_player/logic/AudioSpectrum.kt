/*
 * Measures one stretch of mono PCM (samples in -1..1) and judges it. Two one-pole low-pass
 * filters at 300 Hz and 3.4 kHz split the signal, so the share of energy in the voice band sits
 * next to the RMS level, the peak and the clipped frames. A stretch holds at most one second;
 * judge closes it, and one shorter than a tenth of a second is rejected as too short to say
 * anything. The filters keep their state across stretches, since the audio itself is continuous.
 */
package com.renrelix.native_video_player.logic

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

class AudioSpectrum(private val sampleRate: Int) {

    enum class Kind(val label: String) {
        SILENCE("silence"),
        FAINT("très faible"),
        VOICE("voix"),
        SOUND("son"),
        CLIPPED("saturé"),
    }

    /**
     * What one stretch sounded like. reject is null for an accepted stretch and otherwise says why
     * the numbers are not worth reading.
     */
    data class Judgement(
        val frames: Int,
        val usefulFrames: Int,
        val rmsDb: Float,
        val peakDb: Float,
        val clippedFrames: Int,
        val voiceShare: Float,
        val kind: Kind,
        val reject: String? = null,
    ) {
        val accepted: Boolean get() = reject == null

        /**
         * Same kind and same level within a 6 dB step, so a steady programme is not reported
         * every second.
         */
        fun sameAs(other: Judgement?): Boolean =
            other != null && other.kind == kind && levelStep(other.rmsDb) == levelStep(rmsDb)

        /** For example "voix, -21 dB eff., crête -4 dB, bande voix 72 %". */
        fun describe(): String = buildString {
            append(kind.label)
            if (kind != Kind.SILENCE || rmsDb > FLOOR_DB) {
                append(", ").append(rmsDb.roundToInt()).append(" dB eff., crête ")
                    .append(peakDb.roundToInt()).append(" dB, bande voix ")
                    .append((voiceShare * 100).roundToInt()).append(" %")
            }
            if (clippedFrames > 0) append(", ").append(clippedFrames).append(" trames saturées")
        }

        private fun levelStep(db: Float): Int = (db / 6f).roundToInt()
    }

    private val lowAlpha = alpha(300.0)
    private val highAlpha = alpha(3400.0)
    private var low = 0.0
    private var high = 0.0

    var frames = 0
        private set
    private var useful = 0
    private var clipped = 0
    private var sumSquares = 0.0
    private var voiceSquares = 0.0
    private var peak = 0f

    /** One second of audio fills a stretch. */
    val isFull: Boolean get() = sampleRate > 0 && frames >= sampleRate

    fun add(sample: Float, clippedFrame: Boolean) {
        low += lowAlpha * (sample - low)
        high += highAlpha * (sample - high)
        val voice = high - low
        sumSquares += sample.toDouble() * sample
        voiceSquares += voice * voice
        val magnitude = abs(sample)
        if (magnitude > peak) peak = magnitude
        if (magnitude >= USEFUL_LEVEL) useful++
        if (clippedFrame) clipped++
        frames++
    }

    /** Judges the stretch so far and starts the next one. */
    fun judge(): Judgement {
        val rms = if (frames > 0) sqrt(sumSquares / frames).toFloat() else 0f
        val rmsDb = toDb(rms)
        val share = if (sumSquares > 0.0) (voiceSquares / sumSquares).toFloat().coerceIn(0f, 1f) else 0f
        val kind = when {
            peak == 0f || rmsDb < SILENCE_DB -> Kind.SILENCE
            clipped * 1000 > frames -> Kind.CLIPPED
            rmsDb < FAINT_DB -> Kind.FAINT
            share >= VOICE_SHARE -> Kind.VOICE
            else -> Kind.SOUND
        }
        val reject = when {
            sampleRate <= 0 -> "fréquence d'échantillonnage inconnue"
            frames < sampleRate / 10 -> "mesure trop courte ($frames trames)"
            else -> null
        }
        val judgement = Judgement(frames, useful, rmsDb, toDb(peak), clipped, share, kind, reject)
        frames = 0
        useful = 0
        clipped = 0
        sumSquares = 0.0
        voiceSquares = 0.0
        peak = 0f
        return judgement
    }

    private fun alpha(cutoffHz: Double): Double =
        if (sampleRate > 0) 1.0 - exp(-2.0 * PI * cutoffHz / sampleRate) else 1.0

    companion object {
        /** Level given to digital silence, where the logarithm has no value. */
        const val FLOOR_DB = -120f
        private const val SILENCE_DB = -60f
        private const val FAINT_DB = -45f
        /** -60 dBFS: quieter frames carry nothing a listener would hear. */
        private const val USEFUL_LEVEL = 0.001f
        private const val VOICE_SHARE = 0.55f

        private fun toDb(level: Float): Float =
            if (level <= 0f) FLOOR_DB else maxOf(FLOOR_DB, 20f * log10(level))
    }
}
