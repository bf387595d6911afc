/*
 * Stand-in for androidx.media3.decoder.DecoderInputBuffer (Media3): holds one sample read from a
 * SampleStream: its bytes in data (written from data's position on, so after a read position
 * marks the end of the sample), its time and flags.
 */
package androidx.media3.decoder;

import androidx.media3.common.C;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DecoderInputBuffer extends Buffer {
  /** data may not be replaced; a sample larger than its capacity fails. */
  public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
  /** data may be replaced by a larger heap buffer. */
  public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
  /** data may be replaced by a larger direct buffer. */
  public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

  /** Thrown when a sample does not fit and the buffer may not be replaced. */
  public static final class InsufficientCapacityException extends IllegalStateException {
    public final int currentCapacity;
    public final int requiredCapacity;

    public InsufficientCapacityException(int currentCapacity, int requiredCapacity) {
      super("Buffer too small (" + currentCapacity + " < " + requiredCapacity + ")");
      this.currentCapacity = currentCapacity;
      this.requiredCapacity = requiredCapacity;
    }
  }

  public ByteBuffer data;
  public long timeUs;
  private final int bufferReplacementMode;

  public DecoderInputBuffer(int bufferReplacementMode) {
    this.bufferReplacementMode = bufferReplacementMode;
  }

  /** Makes sure length more bytes fit after data's position, keeping what is already written. */
  public void ensureSpaceForWrite(int length) {
    if (data == null) {
      data = createReplacementByteBuffer(length);
      return;
    }
    int position = data.position();
    int required = position + length;
    if (data.capacity() >= required) {
      data.limit(data.capacity());
      return;
    }
    ByteBuffer replacement = createReplacementByteBuffer(required);
    replacement.order(data.order());
    if (position > 0) {
      data.flip();
      replacement.put(data);
    }
    data = replacement;
  }

  public final boolean isEncrypted() {
    return getFlag(C.BUFFER_FLAG_ENCRYPTED);
  }

  /** Turns the written bytes into the readable range. */
  public final void flip() {
    if (data != null) data.flip();
  }

  @Override
  public void clear() {
    super.clear();
    if (data != null) data.clear();
    timeUs = 0;
  }

  private ByteBuffer createReplacementByteBuffer(int requiredCapacity) {
    if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_NORMAL) {
      return ByteBuffer.allocate(requiredCapacity);
    } else if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT) {
      return ByteBuffer.allocateDirect(requiredCapacity).order(ByteOrder.nativeOrder());
    }
    throw new InsufficientCapacityException(data == null ? 0 : data.capacity(), requiredCapacity);
  }
}
