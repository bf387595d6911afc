/*
 * Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecInfo (Media3): one decoder that can
 * handle a MIME type, as listed by MediaCodecUtil.
 */
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
  public final String name;
  /** The MIME type the decoder was listed for. */
  public final String mimeType;
  /** The MIME type the codec itself is configured with. */
  public final String codecMimeType;
  public final android.media.MediaCodecInfo.CodecCapabilities capabilities;
  public final boolean hardwareAccelerated;
  public final boolean softwareOnly;
  public final boolean vendor;
  public final boolean secure;

  private MediaCodecInfo(String name, String mimeType, String codecMimeType,
      android.media.MediaCodecInfo.CodecCapabilities capabilities, boolean hardwareAccelerated,
      boolean softwareOnly, boolean vendor, boolean secure) {
    this.name = name;
    this.mimeType = mimeType;
    this.codecMimeType = codecMimeType;
    this.capabilities = capabilities;
    this.hardwareAccelerated = hardwareAccelerated;
    this.softwareOnly = softwareOnly;
    this.vendor = vendor;
    this.secure = secure;
  }

  public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType,
      android.media.MediaCodecInfo.CodecCapabilities capabilities, boolean hardwareAccelerated,
      boolean softwareOnly, boolean vendor, boolean forceDisableAdaptive, boolean forceSecure) {
    boolean secure = forceSecure || (capabilities != null
        && capabilities.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback));
    return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, hardwareAccelerated, softwareOnly, vendor, secure);
  }

  @Override
  public String toString() {
    return name;
  }
}
