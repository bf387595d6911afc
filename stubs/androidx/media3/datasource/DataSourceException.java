/*
 * Stand-in for androidx.media3.datasource.DataSourceException (Media3): an I/O failure of a data
 * source, with the PlaybackException error code that describes it.
 */
package androidx.media3.datasource;

import java.io.IOException;

public class DataSourceException extends IOException {
  /** A PlaybackException.ERROR_CODE_IO_* value. */
  public final int reason;

  public DataSourceException(int reason) {
    this.reason = reason;
  }

  public DataSourceException(Throwable cause, int reason) {
    super(cause);
    this.reason = reason;
  }

  public DataSourceException(String message, int reason) {
    super(message);
    this.reason = reason;
  }

  public DataSourceException(String message, Throwable cause, int reason) {
    super(message, cause);
    this.reason = reason;
  }
}
