/*
 * Stand-in for androidx.media3.common.Effect (Media3): marker for a video effect given to
 * ExoPlayer.setVideoEffects.
 */
package androidx.media3.common;

public interface Effect {}
