/*
 * Stand-in for androidx.media3.common.audio.AudioProcessor (Media3): one stage of the audio
 * sink's PCM processing chain.
 */
package androidx.media3.common.audio;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
  /** An empty, direct buffer in native order. */
  ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

  /** PCM audio format: sample rate, channel count and C.ENCODING_* encoding. */
  final class AudioFormat {
    public static final AudioFormat NOT_SET = new AudioFormat(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE);

    public final int sampleRate;
    public final int channelCount;
    public final int encoding;
    /** Bytes per PCM frame, or NO_VALUE for a non-PCM or unset format. */
    public final int bytesPerFrame;

    public AudioFormat(int sampleRate, int channelCount, int encoding) {
      this.sampleRate = sampleRate;
      this.channelCount = channelCount;
      this.encoding = encoding;
      this.bytesPerFrame = Util.isEncodingLinearPcm(encoding) && channelCount > 0
          ? Util.getPcmFrameSize(encoding, channelCount)
          : Format.NO_VALUE;
    }

    public AudioFormat(Format format) {
      this(format.sampleRate, format.channelCount,
          format.pcmEncoding == Format.NO_VALUE ? C.ENCODING_PCM_16BIT : format.pcmEncoding);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof AudioFormat && ((AudioFormat) o).sampleRate == sampleRate
          && ((AudioFormat) o).channelCount == channelCount && ((AudioFormat) o).encoding == encoding;
    }

    @Override
    public int hashCode() {
      return (sampleRate * 31 + channelCount) * 31 + encoding;
    }

    @Override
    public String toString() {
      return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + "]";
    }
  }

  /** Thrown by configure for an input format the processor cannot take. */
  final class UnhandledAudioFormatException extends Exception {
    public final AudioFormat inputAudioFormat;

    public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
      super("Unhandled input format: " + inputAudioFormat);
      this.inputAudioFormat = inputAudioFormat;
    }
  }

  /**
   * Prepares for input in inputAudioFormat and returns the output format; it takes effect at the
   * next flush.
   */
  AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

  /** Whether the processor changes its input; an inactive processor is skipped. */
  boolean isActive();

  void queueInput(ByteBuffer inputBuffer);

  void queueEndOfStream();

  /** Output produced so far; it stays valid until the next call on the processor. */
  ByteBuffer getOutput();

  boolean isEnded();

  void flush();

  void reset();
}
