/*
 * Stand-in for androidx.media3.exoplayer.LivePlaybackSpeedControl (Media3): adjusts the playback
 * speed of live media so that playback stays at the target distance from the live edge.
 */
package androidx.media3.exoplayer;

public interface LivePlaybackSpeedControl {
  /** Speed to play at, liveOffsetUs behind the live edge with bufferedDurationUs buffered. */
  float getAdjustedPlaybackSpeed(long liveOffsetUs, long bufferedDurationUs);
}
