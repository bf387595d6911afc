/*
 * Stand-in for androidx.media3.exoplayer.LivePlaybackSpeedControl (Media3): adjusts the playback
 * speed of live media so that playback stays at the target distance from the live edge. The
 * progressive sources of this stand-in carry no live configuration, so the player never asks it.
 */
package androidx.media3.exoplayer;

public interface LivePlaybackSpeedControl {}
