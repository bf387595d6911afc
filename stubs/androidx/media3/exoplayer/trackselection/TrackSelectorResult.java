/*
 * Stand-in for androidx.media3.exoplayer.trackselection.TrackSelectorResult (Media3): the
 * selection for each renderer (null where a renderer gets nothing) and the resulting Tracks.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.Tracks;

public final class TrackSelectorResult {
  public final ExoTrackSelection[] selections;
  public final Tracks tracks;

  public TrackSelectorResult(ExoTrackSelection[] selections, Tracks tracks) {
    this.selections = selections;
    this.tracks = tracks;
  }
}
