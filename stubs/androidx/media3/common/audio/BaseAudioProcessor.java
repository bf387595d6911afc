/*
 * Stand-in for androidx.media3.common.audio.BaseAudioProcessor (Media3): the bookkeeping shared
 * by processors that produce their output into one reusable buffer. A subclass decides its
 * output format in onConfigure (NOT_SET leaves it inactive) and fills replaceOutputBuffer in
 * queueInput; the configured formats apply from the next flush.
 */
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
  /** The input format in effect since the last flush. */
  protected AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
  /** The output format in effect since the last flush. */
  protected AudioFormat outputAudioFormat = AudioFormat.NOT_SET;

  private AudioFormat pendingInputAudioFormat = AudioFormat.NOT_SET;
  private AudioFormat pendingOutputAudioFormat = AudioFormat.NOT_SET;
  private ByteBuffer buffer = EMPTY_BUFFER;
  private ByteBuffer outputBuffer = EMPTY_BUFFER;
  private boolean inputEnded;

  @Override
  public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    pendingInputAudioFormat = inputAudioFormat;
    pendingOutputAudioFormat = onConfigure(inputAudioFormat);
    return isActive() ? pendingOutputAudioFormat : AudioFormat.NOT_SET;
  }

  @Override
  public boolean isActive() {
    return pendingOutputAudioFormat != AudioFormat.NOT_SET;
  }

  @Override
  public final void queueEndOfStream() {
    inputEnded = true;
    onQueueEndOfStream();
  }

  @Override
  public ByteBuffer getOutput() {
    ByteBuffer output = outputBuffer;
    outputBuffer = EMPTY_BUFFER;
    return output;
  }

  @Override
  public boolean isEnded() {
    return inputEnded && outputBuffer == EMPTY_BUFFER;
  }

  @Override
  public final void flush() {
    outputBuffer = EMPTY_BUFFER;
    inputEnded = false;
    inputAudioFormat = pendingInputAudioFormat;
    outputAudioFormat = pendingOutputAudioFormat;
    onFlush();
  }

  @Override
  public final void reset() {
    flush();
    buffer = EMPTY_BUFFER;
    pendingInputAudioFormat = AudioFormat.NOT_SET;
    pendingOutputAudioFormat = AudioFormat.NOT_SET;
    inputAudioFormat = AudioFormat.NOT_SET;
    outputAudioFormat = AudioFormat.NOT_SET;
    onReset();
  }

  /** Makes a buffer of at least size bytes the pending output and returns it, cleared. */
  protected final ByteBuffer replaceOutputBuffer(int size) {
    if (buffer.capacity() < size) {
      buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    } else {
      buffer.clear();
    }
    outputBuffer = buffer;
    return buffer;
  }

  /** Returns the output format for inputAudioFormat, or NOT_SET to stay inactive. */
  protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    return AudioFormat.NOT_SET;
  }

  protected void onQueueEndOfStream() {}

  protected void onFlush() {}

  protected void onReset() {}
}
