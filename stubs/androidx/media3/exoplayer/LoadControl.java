/*
 * Stand-in for androidx.media3.exoplayer.LoadControl (Media3): decides how much media the player
 * buffers ahead and when buffering is enough to play.
 */
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.upstream.Allocator;

public interface LoadControl {
  void onPrepared();

  void onStopped();

  void onReleased();

  Allocator getAllocator();

  long getBackBufferDurationUs();

  boolean retainBackBufferFromKeyframe();

  /** Whether to load more, with bufferedDurationUs loaded ahead of the playback position. */
  boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed);

  /** Whether bufferedDurationUs is enough to start (or, after a stall, restart) playback. */
  boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering);
}
