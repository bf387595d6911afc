/*
 * Stand-in for androidx.media3.common.C (Media3): the constants the project and the player
 * stand-in use, with Media3's values.
 */
package androidx.media3.common;

import android.media.AudioFormat;
import android.media.MediaCodec;

public final class C {
  private C() {}

  /** Unset time or duration; Media3 uses Long.MIN_VALUE + 1. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  /** Position reached once a source has been read to its end. */
  public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
  public static final int INDEX_UNSET = -1;
  public static final int LENGTH_UNSET = -1;
  public static final int RESULT_END_OF_INPUT = -1;

  // Results of SampleStream.readData.
  public static final int RESULT_NOTHING_READ = -3;
  public static final int RESULT_BUFFER_READ = -4;
  public static final int RESULT_FORMAT_READ = -5;

  // Track types.
  public static final int TRACK_TYPE_UNKNOWN = -1;
  public static final int TRACK_TYPE_DEFAULT = 0;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;
  public static final int TRACK_TYPE_TEXT = 3;

  // Sample flags.
  public static final int BUFFER_FLAG_KEY_FRAME = MediaCodec.BUFFER_FLAG_KEY_FRAME;
  public static final int BUFFER_FLAG_END_OF_STREAM = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
  public static final int BUFFER_FLAG_ENCRYPTED = 1 << 30;

  // Audio encodings.
  public static final int ENCODING_INVALID = AudioFormat.ENCODING_INVALID;
  public static final int ENCODING_PCM_8BIT = AudioFormat.ENCODING_PCM_8BIT;
  public static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
  public static final int ENCODING_PCM_24BIT = AudioFormat.ENCODING_PCM_24BIT_PACKED;
  public static final int ENCODING_PCM_32BIT = AudioFormat.ENCODING_PCM_32BIT;
  public static final int ENCODING_PCM_FLOAT = AudioFormat.ENCODING_PCM_FLOAT;
  public static final int ENCODING_AC3 = AudioFormat.ENCODING_AC3;
  public static final int ENCODING_E_AC3 = AudioFormat.ENCODING_E_AC3;
  public static final int ENCODING_E_AC3_JOC = AudioFormat.ENCODING_E_AC3_JOC;
  public static final int ENCODING_DTS = AudioFormat.ENCODING_DTS;
  public static final int ENCODING_DTS_HD = AudioFormat.ENCODING_DTS_HD;
  public static final int ENCODING_DOLBY_TRUEHD = AudioFormat.ENCODING_DOLBY_TRUEHD;

  // Audio attributes.
  public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;
  public static final int AUDIO_CONTENT_TYPE_SPEECH = android.media.AudioAttributes.CONTENT_TYPE_SPEECH;
  public static final int AUDIO_CONTENT_TYPE_MOVIE = android.media.AudioAttributes.CONTENT_TYPE_MOVIE;
  public static final int AUDIO_SESSION_ID_UNSET = 0;

  // Video output.
  public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
  public static final int VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS = 0;
  public static final int VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF = Integer.MIN_VALUE;

  // Track roles.
  public static final int ROLE_FLAG_MAIN = 1;

  // Colour transfer characteristics.
  public static final int COLOR_TRANSFER_SDR = 3;
  public static final int COLOR_TRANSFER_ST2084 = 6;
  public static final int COLOR_TRANSFER_HLG = 7;

  // How well a renderer handles a format.
  public static final int FORMAT_HANDLED = 0b100;
  public static final int FORMAT_EXCEEDS_CAPABILITIES = 0b011;
  public static final int FORMAT_UNSUPPORTED_DRM = 0b010;
  public static final int FORMAT_UNSUPPORTED_SUBTYPE = 0b001;
  public static final int FORMAT_UNSUPPORTED_TYPE = 0b000;

  /** Content type of a source that is neither DASH, SmoothStreaming, HLS nor RTSP. */
  public static final int CONTENT_TYPE_OTHER = 4;
}
