/*
 * Stand-in for androidx.media3.exoplayer.audio.AudioSink (Media3): where an audio renderer sends
 * its decoded PCM.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;

public interface AudioSink {
  int SINK_FORMAT_UNSUPPORTED = 0;
  int SINK_FORMAT_SUPPORTED_WITH_TRANSCODING = 1;
  int SINK_FORMAT_SUPPORTED_DIRECTLY = 2;

  /** Hears the sink's events. */
  interface Listener {
    default void onUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

    default void onAudioSinkError(Exception audioSinkError) {}

    default void onAudioTrackInitialized(AudioTrackConfig audioTrackConfig) {}

    default void onAudioTrackReleased(AudioTrackConfig audioTrackConfig) {}
  }

  /** How an AudioTrack was set up. */
  final class AudioTrackConfig {
    public final int encoding;
    public final int sampleRate;
    public final int channelConfig;
    public final boolean tunneling;
    public final boolean offload;
    public final int bufferSize;

    public AudioTrackConfig(int encoding, int sampleRate, int channelConfig, boolean tunneling, boolean offload,
        int bufferSize) {
      this.encoding = encoding;
      this.sampleRate = sampleRate;
      this.channelConfig = channelConfig;
      this.tunneling = tunneling;
      this.offload = offload;
      this.bufferSize = bufferSize;
    }
  }

  /** The sink cannot take the input format. */
  final class ConfigurationException extends Exception {
    public final Format format;

    public ConfigurationException(String message, Format format) {
      super(message);
      this.format = format;
    }

    public ConfigurationException(Throwable cause, Format format) {
      super(cause);
      this.format = format;
    }
  }

  /** The AudioTrack could not be set up. */
  final class InitializationException extends Exception {
    public final int audioTrackState;
    public final boolean isRecoverable;
    public final Format format;

    public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize,
        Format format, boolean isRecoverable, Exception cause) {
      super("AudioTrack init failed " + audioTrackState + " Config(" + sampleRate + ", " + channelConfig + ", "
          + bufferSize + ") " + format, cause);
      this.audioTrackState = audioTrackState;
      this.isRecoverable = isRecoverable;
      this.format = format;
    }
  }

  /** Writing to the AudioTrack failed. */
  final class WriteException extends Exception {
    public final int errorCode;
    public final boolean isRecoverable;
    public final Format format;

    public WriteException(int errorCode, Format format, boolean isRecoverable) {
      super("AudioTrack write failed: " + errorCode);
      this.errorCode = errorCode;
      this.isRecoverable = isRecoverable;
      this.format = format;
    }
  }

  void setListener(Listener listener);

  /** SINK_FORMAT_* support for a PCM format. */
  int getFormatSupport(Format format);

  /** Prepares for PCM in inputFormat; it takes effect with the next buffer. */
  void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException;

  void play();

  void handleDiscontinuity();

  /**
   * Takes a buffer of PCM with the time of its first frame; returns whether it was taken in full
   * (false: offer it again later).
   */
  boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
      throws InitializationException, WriteException;

  void playToEndOfStream() throws WriteException;

  boolean isEnded();

  boolean hasPendingData();

  void setSkipSilenceEnabled(boolean skipSilenceEnabled);

  void setAudioAttributes(AudioAttributes audioAttributes);

  void setAudioSessionId(int audioSessionId);

  void setVolume(float volume);

  void pause();

  void flush();

  void reset();

  void release();
}
