/*
 * Stand-in for androidx.media3.exoplayer.drm.DrmSessionManagerProvider (Media3): picks the DRM
 * session manager for a media item. The sources of this stand-in never meet protected media, so
 * nothing asks it.
 */
package androidx.media3.exoplayer.drm;

public interface DrmSessionManagerProvider {}
