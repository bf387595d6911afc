/*
 * Stand-in for androidx.media3.exoplayer.drm.DrmSessionManagerProvider (Media3): picks the DRM
 * session manager for a media item.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.MediaItem;

public interface DrmSessionManagerProvider {
  DrmSessionManager get(MediaItem mediaItem);
}
