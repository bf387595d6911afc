/*
 * Stand-in for androidx.media3.common.audio.SonicAudioProcessor (Media3): changes the playback
 * speed and the output sample rate of 16-bit PCM. Media3 runs the Sonic library, which stretches
 * time while keeping pitch; this stand-in resamples by linear interpolation instead, so a speed
 * change also shifts pitch, and the pitch setting is kept but not applied on its own. At speed 1
 * and pitch 1 it only converts the sample rate, and with the stream's own rate it is inactive.
 */
package androidx.media3.common.audio;

import androidx.media3.common.C;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class SonicAudioProcessor extends BaseAudioProcessor {
  /** Output sample rate meaning "keep the input's rate". */
  public static final int SAMPLE_RATE_NO_CHANGE = -1;

  private static final float CLOSE_THRESHOLD = 0.0001f;

  private float speed = 1f;
  private float pitch = 1f;
  private int pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;

  /** Resampler state: position of the next output frame, in input frames after previousFrame. */
  private double position;
  private short[] previousFrame;

  public void setSpeed(float speed) {
    this.speed = speed;
  }

  public void setPitch(float pitch) {
    this.pitch = pitch;
  }

  /** The rate to output, or SAMPLE_RATE_NO_CHANGE; it applies at the next configure. */
  public void setOutputSampleRateHz(int sampleRateHz) {
    pendingOutputSampleRate = sampleRateHz;
  }

  @Override
  protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
      throw new UnhandledAudioFormatException(inputAudioFormat);
    }
    int outputSampleRate = pendingOutputSampleRate == SAMPLE_RATE_NO_CHANGE
        ? inputAudioFormat.sampleRate : pendingOutputSampleRate;
    boolean active = Math.abs(speed - 1f) >= CLOSE_THRESHOLD
        || Math.abs(pitch - 1f) >= CLOSE_THRESHOLD
        || outputSampleRate != inputAudioFormat.sampleRate;
    return active ? new AudioFormat(outputSampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_16BIT)
        : AudioFormat.NOT_SET;
  }

  @Override
  public void queueInput(ByteBuffer inputBuffer) {
    int channels = inputAudioFormat.channelCount;
    int frames = inputBuffer.remaining() / (2 * channels);
    if (frames == 0) {
      inputBuffer.position(inputBuffer.limit());
      return;
    }
    ShortBuffer in = inputBuffer.slice().order(inputBuffer.order()).asShortBuffer();
    inputBuffer.position(inputBuffer.limit());
    if (previousFrame == null) {
      previousFrame = new short[channels];
      for (int c = 0; c < channels; c++) previousFrame[c] = in.get(c);
      position = 1; // the first input frame is already in previousFrame
    }
    double step = (double) inputAudioFormat.sampleRate / outputAudioFormat.sampleRate * speed;
    int maxOutputFrames = (int) Math.ceil((frames + 1) / step) + 1;
    ByteBuffer buffer = replaceOutputBuffer(maxOutputFrames * 2 * channels);
    // Frame k of this input is at index k + 1 here; index 0 is previousFrame.
    while (position < frames) {
      int index = (int) position;
      double fraction = position - index;
      for (int c = 0; c < channels; c++) {
        int a = index == 0 ? previousFrame[c] : in.get((index - 1) * channels + c);
        int b = in.get(index * channels + c);
        buffer.putShort((short) Math.round(a + (b - a) * fraction));
      }
      position += step;
    }
    position -= frames;
    for (int c = 0; c < channels; c++) previousFrame[c] = in.get((frames - 1) * channels + c);
    buffer.flip();
  }

  @Override
  protected void onFlush() {
    previousFrame = null;
    position = 0;
  }

  @Override
  protected void onReset() {
    speed = 1f;
    pitch = 1f;
    pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
  }
}
