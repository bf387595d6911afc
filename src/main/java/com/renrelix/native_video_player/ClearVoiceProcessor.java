/*
 * Media3 calls onConfigure, then queueInput for each buffer, and onFlush when the pipeline is
 * flushed. The gain carries over from buffer to buffer, so each new target is reached through
 * ClearVoiceGain.smooth rather than jumped to. Enabling takes effect only at the next configure.
 * Disabling also acts at once in queueInput, which then copies bytes through.
 */
package com.renrelix.native_video_player;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.UnstableApi;

import kotlin.ranges.RangesKt;

import com.renrelix.native_video_player.logic.ClearVoiceGain;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Audio processor that scales 16-bit PCM by a gain derived from the peak
 * level of each input buffer. When disabled, or for other encodings, audio
 * passes through unchanged.
 */
@UnstableApi
public final class ClearVoiceProcessor extends BaseAudioProcessor {

    /**
     * Volatile, so a setEnabled call from another thread is seen by the audio thread without
     * locking.
     */
    private volatile boolean enabled;

    /** Current gain (1.0 = unity). */
    private float gain = 1.0f;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean on) {
        this.enabled = on;
    }

    @Override
    public AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        if (!enabled) {
            return AudioProcessor.AudioFormat.NOT_SET;
        }
        // PCM 16-bit only; anything else leaves the processor inactive.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return AudioProcessor.AudioFormat.NOT_SET;
        }
        return inputAudioFormat;
    }

    @Override
    public void onFlush() {
        // A flush restarts smoothing from unity, so the next buffer's gain moves from 1.0 toward
        // its target.
        gain = 1.0f;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int n = input.remaining();
        if (n <= 0) return;

        // The output is sized to the input byte count, and every path below writes exactly n
        // bytes.
        ByteBuffer out = replaceOutputBuffer(n);
        if (!enabled || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            // Pass through when disabled or format mismatches (never alter).
            out.put(input);
            ((Buffer) out).flip();
            gain = 1.0f;
            return;
        }

        // Peak level of the buffer, read from a copy so the input stays unread.
        int peak = 0;
        ByteBuffer reader = input.duplicate();
        // duplicate() resets byte order to big-endian, so the input's order is copied to read the
        // samples correctly.
        reader.order(input.order());
        while (reader.remaining() >= 2) {
            int s = reader.getShort();
            // Done in int, so -32768 gives 32768 instead of overflowing a short.
            int a = s < 0 ? -s : s;
            if (a > peak) peak = a;
        }
        // The normalized peak: a peak of 16384 gives 0.5, and a full-scale -32768 gives 1.0.
        float peakLevel = peak / 32768f;

        float target = ClearVoiceGain.INSTANCE.target(peakLevel);
        gain = ClearVoiceGain.INSTANCE.smooth(gain, target);

        // Apply gain, clamp to Short range, write into output buffer.
        while (input.remaining() >= 2) {
            float scaled = input.getShort() * gain;
            // The cast truncates toward zero before clamping; with gain 2.0, a sample of 20000
            // becomes 40000 and is clamped to 32767.
            int clamped = RangesKt.coerceIn(
                (int) scaled, Short.MIN_VALUE, Short.MAX_VALUE);
            out.putShort((short) clamped);
        }
        if (input.hasRemaining()) {
            // Odd trailing byte (malformed input) — copy payload verbatim.
            out.put(input);
        }
        ((Buffer) out).flip();
    }
}
