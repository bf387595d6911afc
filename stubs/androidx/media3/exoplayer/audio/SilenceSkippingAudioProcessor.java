/*
 * Stand-in for androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor (Media3): when
 * enabled, shortens silences in 16-bit PCM. A frame is silent when every channel is below 1024 in
 * magnitude; of a silence longer than 150 ms only its first 150 ms are kept. (Media3 cuts such a
 * silence down to 20 ms at each end, which needs it to hold back silent audio; this stand-in never
 * holds audio back.)
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;
import java.nio.ByteBuffer;

public final class SilenceSkippingAudioProcessor extends BaseAudioProcessor {
  private static final long MINIMUM_SILENCE_DURATION_US = 150_000;
  private static final short SILENCE_THRESHOLD_LEVEL = 1024;

  private boolean enabled;
  private long silentFrames;

  /** Takes effect at the next configure. */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(inputAudioFormat);
    return enabled ? inputAudioFormat : AudioFormat.NOT_SET;
  }

  @Override
  public void queueInput(ByteBuffer input) {
    int channels = inputAudioFormat.channelCount;
    int frameSize = inputAudioFormat.bytesPerFrame;
    long minimumFrames = MINIMUM_SILENCE_DURATION_US * inputAudioFormat.sampleRate / 1_000_000;
    ByteBuffer output = replaceOutputBuffer(input.remaining());
    while (input.remaining() >= frameSize) {
      boolean silent = true;
      int start = input.position();
      for (int c = 0; c < channels; c++) {
        if (Math.abs(input.getShort(start + 2 * c)) >= SILENCE_THRESHOLD_LEVEL) silent = false;
      }
      silentFrames = silent ? silentFrames + 1 : 0;
      boolean skip = silentFrames > minimumFrames;
      if (skip) {
        input.position(start + frameSize);
      } else {
        for (int b = 0; b < frameSize; b++) output.put(input.get());
      }
    }
    input.position(input.limit());
    output.flip();
  }

  @Override
  protected void onFlush() {
    silentFrames = 0;
  }

  @Override
  protected void onReset() {
    enabled = false;
  }
}
