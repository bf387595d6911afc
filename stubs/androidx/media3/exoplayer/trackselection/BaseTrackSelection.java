/*
 * Stand-in for androidx.media3.exoplayer.trackselection.BaseTrackSelection (Media3): the shared
 * part of a selection: its group and selected tracks, ordered by decreasing bitrate.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import java.util.Arrays;

public abstract class BaseTrackSelection implements ExoTrackSelection {
  protected final TrackGroup group;
  protected final int length;
  protected final int[] tracks;
  private final int type;
  private final Format[] formats;

  public BaseTrackSelection(TrackGroup group, int[] tracks, int type) {
    this.group = group;
    // An empty tracks array is accepted here, while Media3 rejects it with a state check in this
    // constructor.
    this.length = tracks.length;
    this.type = type;
    Format[] selected = new Format[length];
    for (int i = 0; i < length; i++) selected[i] = group.getFormat(tracks[i]);
    Arrays.sort(selected, (a, b) -> b.bitrate - a.bitrate);
    this.formats = selected;
    this.tracks = new int[length];
    for (int i = 0; i < length; i++) this.tracks[i] = group.indexOf(selected[i]);
  }

  @Override public final int getType() { return type; }
  @Override public final TrackGroup getTrackGroup() { return group; }
  @Override public final int length() { return length; }
  @Override public final Format getFormat(int index) { return formats[index]; }
  @Override public final int getIndexInTrackGroup(int index) { return tracks[index]; }

  @Override
  public final int indexOf(Format format) {
    for (int i = 0; i < length; i++) if (formats[i] == format) return i;
    return C.INDEX_UNSET;
  }

  @Override
  public final int indexOf(int indexInTrackGroup) {
    for (int i = 0; i < length; i++) if (tracks[i] == indexInTrackGroup) return i;
    return C.INDEX_UNSET;
  }

  @Override public void enable() {}
  @Override public void disable() {}

  @Override public final Format getSelectedFormat() { return formats[getSelectedIndex()]; }
  @Override public final int getSelectedIndexInTrackGroup() { return tracks[getSelectedIndex()]; }
}
