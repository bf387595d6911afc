/*
 * Stand-in for androidx.media3.exoplayer.drm.DrmSession (Media3): an open DRM session that comes
 * with the format of a protected stream. The sources of this stand-in never open one.
 */
package androidx.media3.exoplayer.drm;

public interface DrmSession {
  int STATE_RELEASED = 0;
  int STATE_ERROR = 1;
  int STATE_OPENING = 2;
  int STATE_OPENED = 3;
  int STATE_OPENED_WITH_KEYS = 4;

  int getState();
}
