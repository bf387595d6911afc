/*
 * The audio processor chain that TunedRenderersFactory hands to DefaultAudioSink. Decoded PCM
 * runs through probeDecoder, clearVoiceProcessor, probeVoice, the silence skipper, probeSilence,
 * the Sonic stage (speed, pitch and output sample rate) and probeSink, in that order, so each probe
 * measures what the stage before it produced. The silence skipper and Sonic stage are those of
 * Media3's DefaultAudioProcessorChain, which this chain extends: it applies skip-silence, speed and
 * pitch to them and counts media time and skipped frames, while this chain puts the probes between
 * them and serves the optional 48 kHz output. The output rate set here is handed to Sonic at each
 * configure, since a sink reset (every stop) clears Sonic's own.
 */
package com.renrelix.native_video_player;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.nio.ByteBuffer;

@UnstableApi
public final class ZunoAudioChain extends DefaultAudioSink.DefaultAudioProcessorChain {
    private final SonicAudioProcessor sonic;
    private final AudioProcessor[] processors;
    /** SAMPLE_RATE_NO_CHANGE keeps the stream's own rate, which is the default. */
    private volatile int outputSampleRateHz = SonicAudioProcessor.SAMPLE_RATE_NO_CHANGE;

    public ZunoAudioChain(
            AudioProbeProcessor probeDecoder,
            ClearVoiceProcessor clearVoiceProcessor,
            AudioProbeProcessor probeVoice,
            AudioProbeProcessor probeSilence,
            AudioProbeProcessor probeSink) {
        // The default chain's own processors: the silence skipper, then Sonic.
        AudioProcessor[] defaults = super.getAudioProcessors();
        sonic = (SonicAudioProcessor) defaults[1];
        processors = new AudioProcessor[] {
            probeDecoder, clearVoiceProcessor, probeVoice, defaults[0], probeSilence, new RateStage(), probeSink
        };
    }

    public int getOutputSampleRateHz() {
        return outputSampleRateHz;
    }

    /**
     * Read at the next configure; Sonic resamples only when the rate differs from the stream's, and
     * the view reopens the source so the sink configures again.
     */
    public void setOutputSampleRateHz(int hz) {
        outputSampleRateHz = hz;
    }

    @Override
    public AudioProcessor[] getAudioProcessors() {
        return processors;
    }

    /** Sonic's place in the chain: it sets the chain's output rate before each configure. */
    private final class RateStage implements AudioProcessor {
        @Override
        public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
            sonic.setOutputSampleRateHz(outputSampleRateHz);
            return sonic.configure(inputAudioFormat);
        }

        @Override
        public boolean isActive() {
            return sonic.isActive();
        }

        @Override
        public void queueInput(ByteBuffer inputBuffer) {
            sonic.queueInput(inputBuffer);
        }

        @Override
        public void queueEndOfStream() {
            sonic.queueEndOfStream();
        }

        @Override
        public ByteBuffer getOutput() {
            return sonic.getOutput();
        }

        @Override
        public boolean isEnded() {
            return sonic.isEnded();
        }

        @Override
        public void flush() {
            sonic.flush();
        }

        @Override
        public void reset() {
            sonic.reset();
        }
    }
}
