/*
 * Stand-in for androidx.media3.exoplayer.audio.DefaultAudioSink (Media3): runs PCM through the
 * audio processor chain and writes the result to an android.media.AudioTrack. The chain's
 * processors are configured for each new input format and take their settings (playback
 * parameters, skip silence) when that configuration starts; the AudioTrack is built on the first
 * buffer, sized by the AudioTrackBufferSizeProvider. A flush releases the AudioTrack, as in Media3,
 * and the next buffer builds a new one. The sink takes data only while what it has written is less
 * than one AudioTrack buffer ahead of what has been played, where played time is counted from the
 * real-time clock while the sink plays; it reports an underrun when playback catches up with the
 * written data. Only PCM is taken (no passthrough or offload), as 16-bit, or float when float
 * output is enabled.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.common.util.Util;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class DefaultAudioSink implements AudioSink {
  public static final int OUTPUT_MODE_PCM = 0;
  /** Highest speed the AudioTrack is sized for when it applies playback parameters itself. */
  public static final float MAX_PLAYBACK_SPEED = 8f;

  /** The processors PCM goes through, and how they change speed and skip silence. */
  public interface AudioProcessorChain {
    AudioProcessor[] getAudioProcessors();

    PlaybackParameters applyPlaybackParameters(PlaybackParameters playbackParameters);

    boolean applySkipSilenceEnabled(boolean skipSilenceEnabled);
  }

  /** The chain used when none is given: silence skipping, then Sonic for speed and pitch. */
  public static class DefaultAudioProcessorChain implements AudioProcessorChain {
    private final SilenceSkippingAudioProcessor silenceSkippingAudioProcessor = new SilenceSkippingAudioProcessor();
    private final SonicAudioProcessor sonicAudioProcessor = new SonicAudioProcessor();
    private final AudioProcessor[] audioProcessors = {silenceSkippingAudioProcessor, sonicAudioProcessor};

    @Override
    public AudioProcessor[] getAudioProcessors() {
      return audioProcessors;
    }

    @Override
    public PlaybackParameters applyPlaybackParameters(PlaybackParameters playbackParameters) {
      sonicAudioProcessor.setSpeed(playbackParameters.speed);
      sonicAudioProcessor.setPitch(playbackParameters.pitch);
      return playbackParameters;
    }

    @Override
    public boolean applySkipSilenceEnabled(boolean skipSilenceEnabled) {
      silenceSkippingAudioProcessor.setEnabled(skipSilenceEnabled);
      return skipSilenceEnabled;
    }
  }

  /** Sizes the AudioTrack buffer. */
  public interface AudioTrackBufferSizeProvider {
    AudioTrackBufferSizeProvider DEFAULT = new DefaultAudioTrackBufferSizeProvider();

    int getBufferSizeInBytes(int minBufferSizeInBytes, int encoding, int outputMode, int pcmFrameSize,
        int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed);
  }

  public static final class Builder {
    private final Context context;
    private boolean enableFloatOutput;
    private boolean enableAudioTrackPlaybackParams;
    private AudioProcessorChain audioProcessorChain;
    private AudioTrackBufferSizeProvider audioTrackBufferSizeProvider = AudioTrackBufferSizeProvider.DEFAULT;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setEnableFloatOutput(boolean enableFloatOutput) {
      this.enableFloatOutput = enableFloatOutput;
      return this;
    }

    public Builder setEnableAudioTrackPlaybackParams(boolean enableAudioTrackPlaybackParams) {
      this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
      return this;
    }

    public Builder setAudioProcessorChain(AudioProcessorChain audioProcessorChain) {
      this.audioProcessorChain = audioProcessorChain;
      return this;
    }

    public Builder setAudioTrackBufferSizeProvider(AudioTrackBufferSizeProvider audioTrackBufferSizeProvider) {
      this.audioTrackBufferSizeProvider = audioTrackBufferSizeProvider;
      return this;
    }

    public DefaultAudioSink build() {
      return new DefaultAudioSink(this);
    }
  }

  /** An input format with the processors and output format set up for it. */
  private static final class Configuration {
    final Format inputFormat;
    final AudioProcessor.AudioFormat outputFormat;
    final int outputPcmFrameSize;

    Configuration(Format inputFormat, AudioProcessor.AudioFormat outputFormat) {
      this.inputFormat = inputFormat;
      this.outputFormat = outputFormat;
      this.outputPcmFrameSize = outputFormat.bytesPerFrame;
    }
  }

  private final boolean enableFloatOutput;
  private final boolean enableAudioTrackPlaybackParams;
  private final AudioProcessorChain audioProcessorChain;
  private final AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;
  private final List<AudioProcessor> activeProcessors = new ArrayList<>();
  private Listener listener;
  private Configuration pendingConfiguration;
  private Configuration configuration;
  private AudioTrack audioTrack;
  private AudioTrackConfig audioTrackConfig;
  private int bufferSizeFrames;
  private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
  private boolean skipSilenceEnabled;
  private boolean processorSettingsChanged;
  private int audioSessionId = C.AUDIO_SESSION_ID_UNSET;
  private float volume = 1f;
  private boolean playing;
  private long playStartRealtimeMs;
  private long playedUsBeforeStart;
  private long writtenFrames;
  private long lastFeedRealtimeMs;
  private boolean underrunReported;
  private ByteBuffer pendingOutput;
  private boolean handledEndOfStream;

  private DefaultAudioSink(Builder builder) {
    enableFloatOutput = builder.enableFloatOutput;
    enableAudioTrackPlaybackParams = builder.enableAudioTrackPlaybackParams;
    audioProcessorChain = builder.audioProcessorChain != null ? builder.audioProcessorChain : new DefaultAudioProcessorChain();
    audioTrackBufferSizeProvider = builder.audioTrackBufferSizeProvider;
  }

  @Override
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public int getFormatSupport(Format format) {
    // Media3 can also take encoded formats here through passthrough or offload when the output
    // supports them. This stub reports anything but raw PCM as unsupported. It also treats an
    // unset PCM encoding as 16-bit, where Media3 rejects it as not linear PCM.
    if (!MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)) return SINK_FORMAT_UNSUPPORTED;
    int encoding = format.pcmEncoding == Format.NO_VALUE ? C.ENCODING_PCM_16BIT : format.pcmEncoding;
    if (encoding == C.ENCODING_PCM_16BIT || (enableFloatOutput && encoding == C.ENCODING_PCM_FLOAT)) {
      return SINK_FORMAT_SUPPORTED_DIRECTLY;
    }
    return Util.isEncodingLinearPcm(encoding) ? SINK_FORMAT_SUPPORTED_WITH_TRANSCODING : SINK_FORMAT_UNSUPPORTED;
  }

  @Override
  public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels)
      throws ConfigurationException {
    // Media3 takes formats that need transcoding, such as 8-bit or 24-bit PCM, by converting them
    // to 16-bit; this stub throws for anything short of direct support. It also ignores
    // specifiedBufferSize and outputChannels, which Media3 uses to size the AudioTrack and to map
    // channels.
    if (getFormatSupport(inputFormat) != SINK_FORMAT_SUPPORTED_DIRECTLY) {
      throw new ConfigurationException("Unsupported PCM format", inputFormat);
    }
    AudioProcessor.AudioFormat format = new AudioProcessor.AudioFormat(inputFormat);
    try {
      for (AudioProcessor processor : audioProcessorChain.getAudioProcessors()) {
        AudioProcessor.AudioFormat next = processor.configure(format);
        if (processor.isActive()) format = next;
      }
    } catch (AudioProcessor.UnhandledAudioFormatException e) {
      throw new ConfigurationException(e, inputFormat);
    }
    pendingConfiguration = new Configuration(inputFormat, format);
  }

  @Override
  public void play() {
    if (playing) return;
    playing = true;
    playStartRealtimeMs = SystemClock.elapsedRealtime();
    if (audioTrack != null) audioTrack.play();
  }

  @Override
  public void handleDiscontinuity() {}

  @Override
  public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
      throws InitializationException, WriteException {
    if (pendingConfiguration != null || processorSettingsChanged) {
      if (!writePendingOutput()) return false;
      applyPendingConfiguration();
    }
    if (configuration == null) return false;
    if (audioTrack == null) initializeAudioTrack();
    if (!writePendingOutput()) return false;
    if (writtenFrames - playedFrames() >= bufferSizeFrames) return false;
    ByteBuffer data = buffer;
    for (AudioProcessor processor : activeProcessors) {
      processor.queueInput(data);
      data = processor.getOutput();
    }
    pendingOutput = data;
    writePendingOutput();
    lastFeedRealtimeMs = SystemClock.elapsedRealtime();
    underrunReported = false;
    return !buffer.hasRemaining();
  }

  /** Starts the pending configuration: chain settings, then a flush of its active processors. */
  private void applyPendingConfiguration() {
    if (pendingConfiguration != null) {
      boolean outputChanged = configuration == null
          || !configuration.outputFormat.equals(pendingConfiguration.outputFormat);
      configuration = pendingConfiguration;
      pendingConfiguration = null;
      if (outputChanged) releaseAudioTrack();
    }
    processorSettingsChanged = false;
    // Media3 applies the playback parameters last set on the sink. This stub always passes the
    // default speed and pitch of 1, so Sonic never changes speed and AudioTrack playback params
    // are never set, even when the Builder enables them.
    audioProcessorChain.applyPlaybackParameters(PlaybackParameters.DEFAULT);
    audioProcessorChain.applySkipSilenceEnabled(skipSilenceEnabled);
    activeProcessors.clear();
    for (AudioProcessor processor : audioProcessorChain.getAudioProcessors()) {
      if (processor.isActive()) activeProcessors.add(processor);
      processor.flush();
    }
  }

  private void initializeAudioTrack() throws InitializationException {
    AudioProcessor.AudioFormat format = configuration.outputFormat;
    int channelConfig = Util.getAudioTrackChannelConfig(format.channelCount);
    int minBufferSize = AudioTrack.getMinBufferSize(format.sampleRate, channelConfig, format.encoding);
    int bufferSize = audioTrackBufferSizeProvider.getBufferSizeInBytes(Math.max(minBufferSize, 0), format.encoding,
        OUTPUT_MODE_PCM, format.bytesPerFrame, format.sampleRate, Format.NO_VALUE,
        enableAudioTrackPlaybackParams ? MAX_PLAYBACK_SPEED : 1.0);
    AudioTrack track;
    try {
      track = new AudioTrack.Builder()
          .setAudioAttributes(audioAttributes.getPlatformAudioAttributes())
          .setAudioFormat(new android.media.AudioFormat.Builder()
              .setSampleRate(format.sampleRate)
              .setChannelMask(channelConfig)
              .setEncoding(format.encoding)
              .build())
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setBufferSizeInBytes(bufferSize)
          .setSessionId(audioSessionId != C.AUDIO_SESSION_ID_UNSET ? audioSessionId : AudioManager.AUDIO_SESSION_ID_GENERATE)
          .build();
    } catch (UnsupportedOperationException | IllegalArgumentException e) {
      InitializationException error = new InitializationException(AudioTrack.STATE_UNINITIALIZED, format.sampleRate,
          channelConfig, bufferSize, configuration.inputFormat, false, e);
      if (listener != null) listener.onAudioSinkError(error);
      throw error;
    }
    if (track.getState() != AudioTrack.STATE_INITIALIZED) {
      int state = track.getState();
      track.release();
      InitializationException error = new InitializationException(state, format.sampleRate, channelConfig,
          bufferSize, configuration.inputFormat, false, null);
      if (listener != null) listener.onAudioSinkError(error);
      throw error;
    }
    audioTrack = track;
    audioSessionId = track.getAudioSessionId();
    bufferSizeFrames = bufferSize / format.bytesPerFrame;
    track.setVolume(volume);
    audioTrackConfig = new AudioTrackConfig(format.encoding, format.sampleRate, channelConfig, false, false, bufferSize);
    if (listener != null) listener.onAudioTrackInitialized(audioTrackConfig);
    if (playing) track.play();
  }

  /** Writes what is left of the last output; returns whether all of it is written. */
  private boolean writePendingOutput() throws WriteException {
    if (pendingOutput == null || !pendingOutput.hasRemaining() || audioTrack == null) {
      pendingOutput = null;
      return true;
    }
    int bytes = pendingOutput.remaining();
    int written = audioTrack.write(pendingOutput, bytes, AudioTrack.WRITE_NON_BLOCKING);
    if (written < 0) {
      // Media3 marks a dead-object write error as recoverable; here every write error is thrown at
      // once as not recoverable.
      WriteException error = new WriteException(written, configuration.inputFormat, false);
      if (listener != null) listener.onAudioSinkError(error);
      throw error;
    }
    writtenFrames += written / configuration.outputPcmFrameSize;
    if (written < bytes) return false;
    pendingOutput = null;
    return true;
  }

  /** Frames played so far, from the time the sink has been playing; never more than written. */
  private long playedFrames() {
    if (configuration == null) return 0;
    long playedUs = playedUsBeforeStart + (playing ? (SystemClock.elapsedRealtime() - playStartRealtimeMs) * 1000 : 0);
    return Math.min(writtenFrames, playedUs * configuration.outputFormat.sampleRate / 1_000_000);
  }

  @Override
  public void playToEndOfStream() throws WriteException {
    if (handledEndOfStream || configuration == null) {
      handledEndOfStream = true;
      return;
    }
    writePendingOutput();
    for (int i = 0; i < activeProcessors.size(); i++) {
      AudioProcessor processor = activeProcessors.get(i);
      processor.queueEndOfStream();
      ByteBuffer data = processor.getOutput();
      for (int j = i + 1; j < activeProcessors.size() && data.hasRemaining(); j++) {
        activeProcessors.get(j).queueInput(data);
        data = activeProcessors.get(j).getOutput();
      }
      if (data.hasRemaining()) {
        pendingOutput = data;
        writePendingOutput();
      }
    }
    handledEndOfStream = true;
  }

  @Override
  public boolean isEnded() {
    return handledEndOfStream && !hasPendingData();
  }

  @Override
  public boolean hasPendingData() {
    if (audioTrack == null) return false;
    boolean pending = writtenFrames > playedFrames() || (pendingOutput != null && pendingOutput.hasRemaining());
    if (!pending && playing && !handledEndOfStream && !underrunReported && writtenFrames > 0) {
      underrunReported = true;
      if (listener != null) {
        long bufferSizeMs = bufferSizeFrames * 1000L / configuration.outputFormat.sampleRate;
        listener.onUnderrun(bufferSizeFrames * configuration.outputPcmFrameSize, bufferSizeMs,
            SystemClock.elapsedRealtime() - lastFeedRealtimeMs);
      }
    }
    return pending;
  }

  @Override
  public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
    if (this.skipSilenceEnabled != skipSilenceEnabled) {
      this.skipSilenceEnabled = skipSilenceEnabled;
      processorSettingsChanged = true;
    }
  }

  @Override
  public void setAudioAttributes(AudioAttributes audioAttributes) {
    if (this.audioAttributes.equals(audioAttributes)) return;
    this.audioAttributes = audioAttributes;
    flush();
  }

  @Override
  public void setAudioSessionId(int audioSessionId) {
    if (this.audioSessionId != audioSessionId) {
      this.audioSessionId = audioSessionId;
      flush();
    }
  }

  @Override
  public void setVolume(float volume) {
    this.volume = volume;
    if (audioTrack != null) audioTrack.setVolume(volume);
  }

  @Override
  public void pause() {
    if (!playing) return;
    playedUsBeforeStart += (SystemClock.elapsedRealtime() - playStartRealtimeMs) * 1000;
    playing = false;
    if (audioTrack != null) audioTrack.pause();
  }

  @Override
  public void flush() {
    releaseAudioTrack();
    if (pendingConfiguration != null || configuration != null) applyPendingConfiguration();
  }

  private void releaseAudioTrack() {
    pendingOutput = null;
    writtenFrames = 0;
    playedUsBeforeStart = 0;
    playStartRealtimeMs = SystemClock.elapsedRealtime();
    handledEndOfStream = false;
    underrunReported = false;
    if (audioTrack == null) return;
    AudioTrack track = audioTrack;
    AudioTrackConfig config = audioTrackConfig;
    audioTrack = null;
    audioTrackConfig = null;
    track.pause();
    track.flush();
    track.release();
    if (listener != null) listener.onAudioTrackReleased(config);
  }

  @Override
  public void reset() {
    flush();
    for (AudioProcessor processor : audioProcessorChain.getAudioProcessors()) processor.reset();
    activeProcessors.clear();
    configuration = null;
    pendingConfiguration = null;
    playing = false;
  }

  /**
   * This is empty in this stub. Media3 frees what the sink holds here, such as its audio
   * capabilities receiver, while in this stub the AudioTrack is released only through flush or
   * reset.
   */
  @Override
  public void release() {}
}
