/*
 * Stand-in for androidx.media3.decoder.Buffer (Media3): the C.BUFFER_FLAG_* flags of a buffer.
 */
package androidx.media3.decoder;

import androidx.media3.common.C;

public abstract class Buffer {
  private int flags;

  public void clear() {
    flags = 0;
  }

  public final boolean isEndOfStream() {
    return getFlag(C.BUFFER_FLAG_END_OF_STREAM);
  }

  public final boolean isKeyFrame() {
    return getFlag(C.BUFFER_FLAG_KEY_FRAME);
  }

  public final void setFlags(int flags) {
    this.flags = flags;
  }

  protected final boolean getFlag(int flag) {
    return (flags & flag) == flag;
  }
}
