/*
 * Stand-in for androidx.media3.exoplayer.source.TrackGroupArray (Media3): the track groups a media
 * period exposes.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.TrackGroup;
import java.util.Arrays;

public final class TrackGroupArray {
  public static final TrackGroupArray EMPTY = new TrackGroupArray();

  public final int length;
  private final TrackGroup[] trackGroups;

  public TrackGroupArray(TrackGroup... trackGroups) {
    this.trackGroups = trackGroups.clone();
    this.length = trackGroups.length;
  }

  public TrackGroup get(int index) {
    return trackGroups[index];
  }

  /** Index of the group, compared by identity, or C.INDEX_UNSET. */
  public int indexOf(TrackGroup group) {
    // Groups are matched by reference only, while Media3 looks them up with equals, so an equal
    // but separate TrackGroup gives C.INDEX_UNSET here but is found there.
    for (int i = 0; i < trackGroups.length; i++) {
      if (trackGroups[i] == group) return i;
    }
    return C.INDEX_UNSET;
  }

  public boolean isEmpty() {
    return length == 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TrackGroupArray && Arrays.equals(trackGroups, ((TrackGroupArray) o).trackGroups);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(trackGroups);
  }
}
