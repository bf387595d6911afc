/*
 * Stand-in for androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy (Media3): decides
 * whether and when a failed load is retried.
 */
package androidx.media3.exoplayer.upstream;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {
  /** A failed load: its error and how many times in a row it has failed. */
  final class LoadErrorInfo {
    public final IOException exception;
    public final int errorCount;

    public LoadErrorInfo(IOException exception, int errorCount) {
      this.exception = exception;
      this.errorCount = errorCount;
    }
  }

  /** Delay before retrying, or C.TIME_UNSET if the error is fatal. */
  long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

  /** How many failures in a row are retried before the error is reported. */
  int getMinimumLoadableRetryCount(int dataType);
}
