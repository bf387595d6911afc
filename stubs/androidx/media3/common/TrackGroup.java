/*
 * Stand-in for androidx.media3.common.TrackGroup (Media3): tracks of one type that carry the same
 * content (for example the renditions of one video). Two groups are equal when their id, type
 * and formats are, so an override keyed by a group also matches the same group of a reopened
 * source.
 */
package androidx.media3.common;

import java.util.Arrays;

public final class TrackGroup {
  public final String id;
  public final int length;
  public final int type;
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    this("", formats);
  }

  public TrackGroup(String id, Format... formats) {
    if (formats.length == 0) throw new IllegalArgumentException("A track group needs a format");
    this.id = id;
    this.formats = formats.clone();
    this.length = formats.length;
    this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
  }

  public Format getFormat(int index) {
    return formats[index];
  }

  /** Index of format in this group, or C.INDEX_UNSET. */
  public int indexOf(Format format) {
    for (int i = 0; i < formats.length; i++) {
      if (format == formats[i]) return i;
    }
    return C.INDEX_UNSET;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TrackGroup)) return false;
    TrackGroup other = (TrackGroup) o;
    return id.equals(other.id) && type == other.type && Arrays.equals(formats, other.formats);
  }

  @Override
  public int hashCode() {
    return 31 * id.hashCode() + Arrays.hashCode(formats);
  }
}
