/*
 * Stand-in for androidx.media3.datasource.DataSpec (Media3): which bytes of a URI to read.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;

public final class DataSpec {
  public final Uri uri;
  /** Offset of the first byte to read. */
  public final long position;
  /** Number of bytes to read, or C.LENGTH_UNSET to read to the end. */
  public final long length;

  public DataSpec(Uri uri) {
    this(uri, 0, C.LENGTH_UNSET);
  }

  public DataSpec(Uri uri, long position, long length) {
    this.uri = uri;
    this.position = position;
    this.length = length;
  }

  @Override
  public String toString() {
    return "DataSpec[" + uri + ", " + position + ", " + length + "]";
  }
}
