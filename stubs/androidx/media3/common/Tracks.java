/*
 * Stand-in for androidx.media3.common.Tracks (Media3): the track groups of the playing media,
 * with each track's support by the renderers and whether it is selected.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
  public static final Tracks EMPTY = new Tracks(Collections.<Group>emptyList());

  private final List<Group> groups;

  public Tracks(List<Group> groups) {
    // The caller's list is only wrapped, so later changes to it show through in this stub; Media3
    // copies the groups into an immutable list.
    this.groups = Collections.unmodifiableList(groups);
  }

  public List<Group> getGroups() {
    return groups;
  }

  public boolean isEmpty() {
    return groups.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Tracks && groups.equals(((Tracks) o).groups);
  }

  @Override
  public int hashCode() {
    return groups.hashCode();
  }

  /** One track group of the media, as the player mapped and selected it. */
  public static final class Group {
    public final int length;
    private final TrackGroup mediaTrackGroup;
    private final boolean adaptiveSupported;
    private final int[] trackSupport;
    private final boolean[] trackSelected;

    public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
      // No check here that trackSupport and trackSelected have one entry per track; Media3 rejects
      // other lengths with IllegalArgumentException.
      this.length = mediaTrackGroup.length;
      this.mediaTrackGroup = mediaTrackGroup;
      this.adaptiveSupported = adaptiveSupported && length > 1;
      this.trackSupport = trackSupport.clone();
      this.trackSelected = trackSelected.clone();
    }

    public TrackGroup getMediaTrackGroup() {
      return mediaTrackGroup;
    }

    public Format getTrackFormat(int trackIndex) {
      return mediaTrackGroup.getFormat(trackIndex);
    }

    /** True when a renderer handles the track without exceeding its capabilities. */
    public boolean isTrackSupported(int trackIndex) {
      return trackSupport[trackIndex] == C.FORMAT_HANDLED;
    }

    public boolean isTrackSupported(int trackIndex, boolean allowExceedsCapabilities) {
      return trackSupport[trackIndex] == C.FORMAT_HANDLED
          || (allowExceedsCapabilities && trackSupport[trackIndex] == C.FORMAT_EXCEEDS_CAPABILITIES);
    }

    public boolean isTrackSelected(int trackIndex) {
      return trackSelected[trackIndex];
    }

    public boolean isSelected() {
      for (boolean selected : trackSelected) {
        if (selected) return true;
      }
      return false;
    }

    public boolean isAdaptiveSupported() {
      return adaptiveSupported;
    }

    public int getType() {
      return mediaTrackGroup.type;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Group)) return false;
      Group other = (Group) o;
      return adaptiveSupported == other.adaptiveSupported && mediaTrackGroup.equals(other.mediaTrackGroup)
          && java.util.Arrays.equals(trackSupport, other.trackSupport)
          && java.util.Arrays.equals(trackSelected, other.trackSelected);
    }

    @Override
    public int hashCode() {
      return mediaTrackGroup.hashCode() * 31 + java.util.Arrays.hashCode(trackSelected);
    }
  }
}
