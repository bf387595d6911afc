/*
 * Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecUtil (Media3): lists the device's
 * decoders for a MIME type from the platform's MediaCodecList, in the platform's order. Under
 * Robolectric that list holds what was registered with ShadowMediaCodecList (empty otherwise).
 */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import android.os.Build;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class MediaCodecUtil {
  private MediaCodecUtil() {}

  /** Thrown when the decoder list cannot be read. */
  public static class DecoderQueryException extends Exception {
    private DecoderQueryException(Throwable cause) {
      super("Failed to query underlying media codecs", cause);
    }
  }

  private static final HashMap<String, List<MediaCodecInfo>> decoderInfosCache = new HashMap<>();

  public static synchronized List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
      throws DecoderQueryException {
    String key = mimeType + "|" + secure + "|" + tunneling;
    List<MediaCodecInfo> cached = decoderInfosCache.get(key);
    if (cached != null) return cached;
    List<MediaCodecInfo> infos = new ArrayList<>();
    try {
      for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
        if (codec.isEncoder()) continue;
        for (String type : codec.getSupportedTypes()) {
          if (!type.equalsIgnoreCase(mimeType)) continue;
          android.media.MediaCodecInfo.CodecCapabilities capabilities;
          try {
            capabilities = codec.getCapabilitiesForType(type);
          } catch (IllegalArgumentException e) {
            continue;
          }
          boolean codecSecure = capabilities.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
          boolean codecTunneling = capabilities.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
          if ((secure && !codecSecure) || (!secure && capabilities.isFeatureRequired(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback))
              || (tunneling && !codecTunneling)) {
            continue;
          }
          String name = codec.getName();
          boolean hardware = Build.VERSION.SDK_INT >= 29 ? codec.isHardwareAccelerated() : !isSoftwareOnly(name);
          boolean softwareOnly = Build.VERSION.SDK_INT >= 29 ? codec.isSoftwareOnly() : isSoftwareOnly(name);
          boolean vendor = Build.VERSION.SDK_INT >= 29 ? codec.isVendor() : !softwareOnly;
          infos.add(MediaCodecInfo.newInstance(name, mimeType, type, capabilities, hardware, softwareOnly, vendor, false, secure));
        }
      }
    } catch (RuntimeException e) {
      throw new DecoderQueryException(e);
    }
    List<MediaCodecInfo> result = Collections.unmodifiableList(infos);
    decoderInfosCache.put(key, result);
    return result;
  }

  private static boolean isSoftwareOnly(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    return lower.startsWith("omx.google.") || lower.startsWith("c2.android.") || lower.startsWith("c2.google.");
  }
}
