/*
 * Stand-in for androidx.media3.common.VideoFrameProcessingException (Media3): a failure while
 * building or running the video effect chain.
 */
package androidx.media3.common;

public final class VideoFrameProcessingException extends Exception {
  /** Presentation time of the frame being processed, or C.TIME_UNSET. */
  public final long presentationTimeUs;

  public VideoFrameProcessingException(String message) {
    this(message, null, C.TIME_UNSET);
  }

  public VideoFrameProcessingException(String message, Throwable cause) {
    this(message, cause, C.TIME_UNSET);
  }

  public VideoFrameProcessingException(Throwable cause) {
    this(cause == null ? null : cause.toString(), cause, C.TIME_UNSET);
  }

  public VideoFrameProcessingException(String message, Throwable cause, long presentationTimeUs) {
    super(message, cause);
    this.presentationTimeUs = presentationTimeUs;
  }
}
