/*
 * Stand-in for androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy (Media3): a
 * missing file, a cleartext refusal or a read past the end is fatal at once; any other I/O error
 * is retried after min((errorCount - 1) * 1000, 5000) ms, and reported once it has failed
 * minimumLoadableRetryCount times in a row.
 */
package androidx.media3.exoplayer.upstream;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSourceException;
import java.io.FileNotFoundException;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
  public static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;

  private final int minimumLoadableRetryCount;

  public DefaultLoadErrorHandlingPolicy() {
    this(DEFAULT_MIN_LOADABLE_RETRY_COUNT);
  }

  public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
    this.minimumLoadableRetryCount = minimumLoadableRetryCount;
  }

  @Override
  public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
    Throwable e = loadErrorInfo.exception;
    if (e instanceof FileNotFoundException) return C.TIME_UNSET;
    if (e instanceof DataSourceException) {
      int reason = ((DataSourceException) e).reason;
      if (reason == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
          || reason == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED
          || reason == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
        return C.TIME_UNSET;
      }
    }
    return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
  }

  @Override
  public int getMinimumLoadableRetryCount(int dataType) {
    return minimumLoadableRetryCount;
  }
}
