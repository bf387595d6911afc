/*
 * Stand-in for androidx.media3.exoplayer.trackselection.ExoTrackSelection (Media3): a track
 * selection that picks one of its tracks to play at a time.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public interface ExoTrackSelection extends TrackSelection {
  /** The group and tracks a selection is made from. */
  final class Definition {
    public final TrackGroup group;
    public final int[] tracks;

    public Definition(TrackGroup group, int... tracks) {
      this.group = group;
      this.tracks = tracks;
    }
  }

  /** Makes selections from definitions. */
  interface Factory {
    ExoTrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter);
  }

  void enable();

  void disable();

  Format getSelectedFormat();

  int getSelectedIndexInTrackGroup();

  int getSelectedIndex();
}
