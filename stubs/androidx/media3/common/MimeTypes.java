/*
 * Stand-in for androidx.media3.common.MimeTypes (Media3): the MIME type names the project and the
 * player stand-in use, and the mapping from a MIME type to its track type.
 */
package androidx.media3.common;

public final class MimeTypes {
  private MimeTypes() {}

  public static final String VIDEO_H264 = "video/avc";
  public static final String VIDEO_H265 = "video/hevc";
  public static final String VIDEO_DOLBY_VISION = "video/dolby-vision";
  public static final String VIDEO_MPEG2 = "video/mpeg2";
  /** Decoded (and possibly processed) frames. */
  public static final String VIDEO_RAW = "video/raw";
  public static final String AUDIO_AAC = "audio/mp4a-latm";
  public static final String AUDIO_MPEG_L2 = "audio/mpeg-L2";
  public static final String AUDIO_RAW = "audio/raw";

  public static boolean isAudio(String mimeType) {
    return mimeType != null && mimeType.startsWith("audio/");
  }

  public static boolean isVideo(String mimeType) {
    return mimeType != null && mimeType.startsWith("video/");
  }

  /** C.TRACK_TYPE_* for a sample MIME type, or C.TRACK_TYPE_UNKNOWN. */
  public static int getTrackType(String mimeType) {
    if (isAudio(mimeType)) return C.TRACK_TYPE_AUDIO;
    if (isVideo(mimeType)) return C.TRACK_TYPE_VIDEO;
    return C.TRACK_TYPE_UNKNOWN;
  }
}
