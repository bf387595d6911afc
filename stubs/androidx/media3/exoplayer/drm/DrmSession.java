/*
 * Stand-in for androidx.media3.exoplayer.drm.DrmSession (Media3): an open DRM session that comes
 * with the format of a protected stream. The sources of this stand-in never open one.
 */
package androidx.media3.exoplayer.drm;

public interface DrmSession {}
