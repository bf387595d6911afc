/*
 * Stand-in for androidx.media3.exoplayer.trackselection.TrackSelection (Media3): some tracks of one
 * track group, chosen for playback.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

public interface TrackSelection {
  /** A TrackSelection.Type value; 0 means unset. */
  int getType();

  TrackGroup getTrackGroup();

  /** Number of selected tracks. */
  int length();

  Format getFormat(int index);

  int getIndexInTrackGroup(int index);

  int indexOf(Format format);

  int indexOf(int indexInTrackGroup);
}
