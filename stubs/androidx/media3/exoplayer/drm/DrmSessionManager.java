/*
 * Stand-in for androidx.media3.exoplayer.drm.DrmSessionManager (Media3): opens DRM sessions for
 * protected formats. Only the manager for unprotected playback exists here.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.Format;

public interface DrmSessionManager {
  /** Crypto type of a format that needs no DRM. */
  int CRYPTO_TYPE_NONE = 0;

  /** Manager for media without DRM: every format it is asked about has no crypto type. */
  DrmSessionManager DRM_UNSUPPORTED = format -> CRYPTO_TYPE_NONE;

  /** The crypto type needed for format, or CRYPTO_TYPE_NONE when it is not protected. */
  int getCryptoType(Format format);
}
