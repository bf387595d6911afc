/*
 * A measuring point in ZunoAudioChain. The PCM it receives is copied to its output unchanged; a
 * mono mix of the same samples feeds an AudioSpectrum, which judges each second of audio (and the
 * part measured before a flush or the end of stream). An accepted judgement updates lastAccepted
 * and usefulFrames, and is reported as (name, judgement) when it differs from the last one reported;
 * a rejected one only leaves its reason in lastReject. Reports come from the audio thread. Like
 * ClearVoiceProcessor, enabling takes effect at the next configure, so the chain has to be opened
 * again for a probe to attach.
 */
package com.renrelix.native_video_player;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.UnstableApi;

import com.renrelix.native_video_player.logic.AudioSpectrum;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@UnstableApi
public final class AudioProbeProcessor extends BaseAudioProcessor {
    private final String name;
    private final Function2<? super String, ? super AudioSpectrum.Judgement, Unit> callback;

    private volatile boolean enabled;
    /** Frames measured in the last accepted stretch. */
    private volatile long lastAccepted;
    /** Frames carrying signal, summed over the accepted stretches since the last reset. */
    private volatile long usefulFrames;
    private volatile String lastReject;

    /** Null until a PCM format is configured; each flush starts a new one. */
    private AudioSpectrum spectrum;
    private AudioSpectrum.Judgement lastReported;

    public AudioProbeProcessor(
            String name, Function2<? super String, ? super AudioSpectrum.Judgement, Unit> callback) {
        this.name = name;
        this.callback = callback;
    }

    public void setEnabled(boolean on) {
        this.enabled = on;
    }

    public long getLastAccepted() {
        return lastAccepted;
    }

    public long getUsefulFrames() {
        return usefulFrames;
    }

    public String getLastReject() {
        return lastReject;
    }

    @Override
    public AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        if (!enabled) {
            return AudioProcessor.AudioFormat.NOT_SET;
        }
        // Only 16-bit PCM is read; the sink is built without float output, so that is the usual
        // case, and anything else stays unmeasured with the reason kept.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            lastReject = "codage " + inputAudioFormat.encoding + " non lu par la sonde";
            return AudioProcessor.AudioFormat.NOT_SET;
        }
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int n = input.remaining();
        if (n <= 0) return;
        if (enabled && spectrum != null) {
            measure(input);
        }
        // The bytes pass through untouched whatever the measurement did.
        ByteBuffer out = replaceOutputBuffer(n);
        out.put(input);
        ((Buffer) out).flip();
    }

    /** Reads a copy of the input, so the position of input itself does not move. */
    private void measure(ByteBuffer input) {
        int channels = Math.max(1, inputAudioFormat.channelCount);
        ByteBuffer reader = input.duplicate();
        reader.order(input.order());
        while (reader.remaining() >= 2 * channels) {
            int sum = 0;
            boolean clipped = false;
            for (int c = 0; c < channels; c++) {
                short s = reader.getShort();
                if (s == Short.MAX_VALUE || s == Short.MIN_VALUE) clipped = true;
                sum += s;
            }
            spectrum.add(sum / (float) channels / 32768f, clipped);
            if (spectrum.isFull()) {
                closeStretch();
            }
        }
    }

    private void closeStretch() {
        AudioSpectrum.Judgement judgement = spectrum.judge();
        if (!judgement.getAccepted()) {
            lastReject = judgement.getReject();
            return;
        }
        lastAccepted = judgement.getFrames();
        usefulFrames += judgement.getUsefulFrames();
        if (!judgement.sameAs(lastReported)) {
            lastReported = judgement;
            callback.invoke(name, judgement);
        }
    }

    @Override
    public void onQueueEndOfStream() {
        if (spectrum != null && spectrum.getFrames() > 0) closeStretch();
    }

    @Override
    public void onFlush() {
        // A flush is a discontinuity: what was measured before it is judged on its own, and the
        // next stretch starts from fresh filters at the (possibly new) input rate.
        if (spectrum != null && spectrum.getFrames() > 0) closeStretch();
        spectrum = isActive() ? new AudioSpectrum(inputAudioFormat.sampleRate) : null;
    }

    @Override
    public void onReset() {
        spectrum = null;
        lastReported = null;
        lastAccepted = 0;
        usefulFrames = 0;
        lastReject = null;
    }
}
