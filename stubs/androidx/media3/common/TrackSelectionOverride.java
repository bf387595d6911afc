/*
 * Stand-in for androidx.media3.common.TrackSelectionOverride (Media3): forces the selection of
 * given tracks of one track group.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class TrackSelectionOverride {
  public final TrackGroup mediaTrackGroup;
  /** Indices of the forced tracks in mediaTrackGroup; empty disables the group's type. */
  public final List<Integer> trackIndices;

  public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
    this(mediaTrackGroup, Collections.singletonList(trackIndex));
  }

  public TrackSelectionOverride(TrackGroup mediaTrackGroup, List<Integer> trackIndices) {
    for (int index : trackIndices) {
      if (index < 0 || index >= mediaTrackGroup.length) throw new IndexOutOfBoundsException("track " + index);
    }
    this.mediaTrackGroup = mediaTrackGroup;
    this.trackIndices = Collections.unmodifiableList(trackIndices);
  }

  public int getType() {
    return mediaTrackGroup.type;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TrackSelectionOverride
        && mediaTrackGroup.equals(((TrackSelectionOverride) o).mediaTrackGroup)
        && trackIndices.equals(((TrackSelectionOverride) o).trackIndices);
  }

  @Override
  public int hashCode() {
    return mediaTrackGroup.hashCode() + 31 * trackIndices.hashCode();
  }
}
