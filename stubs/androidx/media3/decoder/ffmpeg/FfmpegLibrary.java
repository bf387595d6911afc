/*
 * Stand-in for androidx.media3.decoder.ffmpeg.FfmpegLibrary (Media3 FFmpeg extension): tells
 * whether the FFmpeg native library is there and which formats it decodes. This build carries no
 * FFmpeg native library (ffmpegJNI), so it is never available and therefore supports no format.
 */
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.MimeTypes;

public final class FfmpegLibrary {
  private FfmpegLibrary() {}

  public static boolean isAvailable() {
    return false;
  }

  /** Whether the library is available and has a decoder for mimeType. */
  public static boolean supportsFormat(String mimeType) {
    return isAvailable() && getCodecName(mimeType) != null;
  }

  /** FFmpeg's decoder name for a MIME type, or null when the extension has none. */
  static String getCodecName(String mimeType) {
    if (mimeType == null) return null;
    switch (mimeType) {
      case MimeTypes.AUDIO_AAC: return "aac";
      case MimeTypes.AUDIO_MPEG_L2: return "mp2";
      case "audio/mpeg": return "mp3";
      case "audio/ac3": return "ac3";
      case "audio/eac3": return "eac3";
      case MimeTypes.VIDEO_H264: return "h264";
      case MimeTypes.VIDEO_H265: return "hevc";
      case MimeTypes.VIDEO_MPEG2: return "mpeg2video";
      default: return null;
    }
  }
}
