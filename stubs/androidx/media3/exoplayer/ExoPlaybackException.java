/*
 * Stand-in for androidx.media3.exoplayer.ExoPlaybackException (Media3): a PlaybackException that
 * also says where it came from (the source, a renderer, or the player itself) and, for a renderer
 * error, which renderer and format.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import java.io.IOException;

public final class ExoPlaybackException extends PlaybackException {
  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_RENDERER = 1;
  public static final int TYPE_UNEXPECTED = 2;

  public final int type;
  public final String rendererName;
  public final int rendererIndex;
  public final Format rendererFormat;
  public final int rendererFormatSupport;
  public final boolean isRecoverable;

  private ExoPlaybackException(int type, Throwable cause, String message, int errorCode, String rendererName,
      int rendererIndex, Format rendererFormat, int rendererFormatSupport, boolean isRecoverable) {
    super(message != null ? message : deriveMessage(type, rendererName, rendererIndex, rendererFormat, cause),
        cause, errorCode);
    this.type = type;
    this.rendererName = rendererName;
    this.rendererIndex = rendererIndex;
    this.rendererFormat = rendererFormat;
    this.rendererFormatSupport = rendererFormatSupport;
    this.isRecoverable = isRecoverable;
  }

  public static ExoPlaybackException createForSource(IOException cause, int errorCode) {
    return new ExoPlaybackException(TYPE_SOURCE, cause, null, errorCode, null, C.INDEX_UNSET, null,
        C.FORMAT_HANDLED, false);
  }

  public static ExoPlaybackException createForRenderer(Throwable cause, String rendererName, int rendererIndex,
      Format rendererFormat, int rendererFormatSupport, boolean isRecoverable, int errorCode) {
    return new ExoPlaybackException(TYPE_RENDERER, cause, null, errorCode, rendererName, rendererIndex,
        rendererFormat, rendererFormat == null ? C.FORMAT_HANDLED : rendererFormatSupport, isRecoverable);
  }

  public static ExoPlaybackException createForUnexpected(RuntimeException cause, int errorCode) {
    return new ExoPlaybackException(TYPE_UNEXPECTED, cause, null, errorCode, null, C.INDEX_UNSET, null,
        C.FORMAT_HANDLED, false);
  }

  private static String deriveMessage(int type, String rendererName, int rendererIndex, Format format, Throwable cause) {
    String message;
    switch (type) {
      case TYPE_SOURCE: message = "Source error"; break;
      case TYPE_RENDERER:
        // Media3 ends a renderer message with format_supported and the format support, and after
        // any kind it appends a given custom message, not the cause's message as this stub does.
        message = rendererName + " error, index=" + rendererIndex + ", format=" + format;
        break;
      default: message = "Unexpected runtime error"; break;
    }
    if (cause != null && cause.getMessage() != null) message += ": " + cause.getMessage();
    return message;
  }
}
