/*
 * Stand-in for androidx.media3.common.PlaybackException (Media3): a playback failure with
 * Media3's error code, reported through onPlayerError.
 */
package androidx.media3.common;

import android.os.SystemClock;

public class PlaybackException extends Exception {
  // Miscellaneous errors (1xxx).
  public static final int ERROR_CODE_UNSPECIFIED = 1000;
  public static final int ERROR_CODE_BEHIND_LIVE_WINDOW = 1002;
  // Input/output errors (2xxx).
  public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
  public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
  public static final int ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002;
  public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
  public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;
  public static final int ERROR_CODE_IO_NO_PERMISSION = 2006;
  public static final int ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED = 2007;
  public static final int ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE = 2008;
  // Decoding errors (4xxx).
  public static final int ERROR_CODE_DECODER_INIT_FAILED = 4001;
  public static final int ERROR_CODE_DECODER_QUERY_FAILED = 4002;
  public static final int ERROR_CODE_DECODING_FAILED = 4003;
  // Audio output errors (5xxx).
  public static final int ERROR_CODE_AUDIO_TRACK_INIT_FAILED = 5001;
  public static final int ERROR_CODE_AUDIO_TRACK_WRITE_FAILED = 5002;
  // Video frame processing errors (7xxx).
  public static final int ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED = 7000;
  public static final int ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED = 7001;

  public final int errorCode;
  /** SystemClock.elapsedRealtime() when the error was created. */
  public final long timestampMs;

  public PlaybackException(String message, Throwable cause, int errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
    this.timestampMs = SystemClock.elapsedRealtime();
  }
}
