/*
 * Stand-in for androidx.media3.common.audio.SonicAudioProcessor (Media3): changes the playback
 * speed and the output sample rate of 16-bit PCM. Media3 runs the Sonic library, which stretches
 * time while keeping pitch; this stand-in resamples by linear interpolation instead, so a speed
 * change also shifts pitch, and the pitch setting is kept but not applied on its own. At speed 1
 * and pitch 1 it only converts the sample rate, and with the stream's own rate it is inactive.
 */
package androidx.media3.common.audio;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class SonicAudioProcessor implements AudioProcessor {
  /** Output sample rate meaning "keep the input's rate". */
  public static final int SAMPLE_RATE_NO_CHANGE = -1;

  private static final float CLOSE_THRESHOLD = 0.0001f;
  private static final int MIN_BYTES_FOR_DURATION_SCALING_CALCULATION = 1024;

  private float speed = 1f;
  private float pitch = 1f;
  private int pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
  private AudioFormat pendingInputAudioFormat = AudioFormat.NOT_SET;
  private AudioFormat pendingOutputAudioFormat = AudioFormat.NOT_SET;
  private AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
  private AudioFormat outputAudioFormat = AudioFormat.NOT_SET;
  private ByteBuffer buffer = EMPTY_BUFFER;
  private ByteBuffer outputBuffer = EMPTY_BUFFER;
  private long inputBytes;
  private long outputBytes;
  private boolean inputEnded;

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

  /** Media time that corresponds to playoutDuration of output, from the amounts processed so far. */
  public long getMediaDuration(long playoutDuration) {
    if (outputBytes >= MIN_BYTES_FOR_DURATION_SCALING_CALCULATION) {
      double ratio = (double) inputBytes * outputAudioFormat.sampleRate
          / ((double) outputBytes * inputAudioFormat.sampleRate);
      return (long) (playoutDuration * ratio);
    }
    return (long) ((double) speed * playoutDuration);
  }

  @Override
  public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
      throw new UnhandledAudioFormatException(inputAudioFormat);
    }
    int outputSampleRate = pendingOutputSampleRate == SAMPLE_RATE_NO_CHANGE
        ? inputAudioFormat.sampleRate : pendingOutputSampleRate;
    pendingInputAudioFormat = inputAudioFormat;
    pendingOutputAudioFormat = new AudioFormat(outputSampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_16BIT);
    return pendingOutputAudioFormat;
  }

  @Override
  public boolean isActive() {
    return pendingOutputAudioFormat.sampleRate != Format.NO_VALUE
        && (Math.abs(speed - 1f) >= CLOSE_THRESHOLD
            || Math.abs(pitch - 1f) >= CLOSE_THRESHOLD
            || pendingOutputAudioFormat.sampleRate != pendingInputAudioFormat.sampleRate);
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
    inputBytes += (long) frames * 2 * channels;
    inputBuffer.position(inputBuffer.limit());
    if (previousFrame == null) {
      previousFrame = new short[channels];
      for (int c = 0; c < channels; c++) previousFrame[c] = in.get(c);
      position = 1; // the first input frame is already in previousFrame
    }
    double step = (double) inputAudioFormat.sampleRate / outputAudioFormat.sampleRate * speed;
    int maxOutputFrames = (int) Math.ceil((frames + 1) / step) + 1;
    if (buffer.capacity() < maxOutputFrames * 2 * channels) {
      buffer = ByteBuffer.allocateDirect(maxOutputFrames * 2 * channels).order(ByteOrder.nativeOrder());
    } else {
      buffer.clear();
    }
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
    outputBytes += buffer.remaining();
    outputBuffer = buffer;
  }

  @Override
  public void queueEndOfStream() {
    inputEnded = true;
  }

  @Override
  public ByteBuffer getOutput() {
    ByteBuffer output = outputBuffer;
    outputBuffer = EMPTY_BUFFER;
    return output;
  }

  @Override
  public boolean isEnded() {
    return inputEnded && !outputBuffer.hasRemaining();
  }

  @Override
  public void flush() {
    inputAudioFormat = pendingInputAudioFormat;
    outputAudioFormat = pendingOutputAudioFormat;
    outputBuffer = EMPTY_BUFFER;
    previousFrame = null;
    position = 0;
    inputBytes = 0;
    outputBytes = 0;
    inputEnded = false;
  }

  @Override
  public void reset() {
    speed = 1f;
    pitch = 1f;
    pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
    pendingInputAudioFormat = AudioFormat.NOT_SET;
    pendingOutputAudioFormat = AudioFormat.NOT_SET;
    buffer = EMPTY_BUFFER;
    flush();
  }
}
