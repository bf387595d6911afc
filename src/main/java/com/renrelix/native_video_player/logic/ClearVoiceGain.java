/*
 * Computes and smooths a voice-clarity gain from a loudness level, using compressor-style
 * arithmetic.
 */
package com.renrelix.native_video_player.logic;

import kotlin.ranges.RangesKt;

public final class ClearVoiceGain {
    public static final float MIN_GAIN = 0.45f;
    public static final ClearVoiceGain INSTANCE = new ClearVoiceGain();
    public static final float THRESHOLD = 0.4f;
    public static final float RATIO = 3.0f;

    private ClearVoiceGain() {
    }

    /**
     * Levels at or below THRESHOLD, and any level at or below zero, keep a gain of 1. Above it,
     * the excess is divided by RATIO and the result by the input. For example, 1.0 gives (0.4 +
     * 0.6 / 3) / 1.0 = 0.6, which RangesKt.coerceIn keeps between MIN_GAIN and 1.
     */
    public final float target(float level) {
        if (level <= THRESHOLD || level <= 0.0f) {
            return 1.0f;
        }
        return RangesKt.coerceIn((THRESHOLD + ((level - THRESHOLD) / RATIO)) / level, MIN_GAIN, 1.0f);
    }

    /**
     * Moves 35% of the gap when the wanted gain is lower and 5% when it is higher, so the gain
     * drops fast and recovers slowly. For example, going from 1.0 toward 0.6 gives 0.86.
     */
    public final float smooth(float current, float wanted) {
        float step = (wanted - current) * (wanted < current ? 0.35f : 0.05f);
        return RangesKt.coerceIn(current + step, MIN_GAIN, 1.0f);
    }
}
