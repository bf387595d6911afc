/*
 * Stand-in for androidx.media3.container.Mp4OrientationData (Media3): the video rotation an MP4
 * muxer writes into the file (0, 90, 180 or 270 degrees clockwise).
 */
package androidx.media3.container;

import androidx.media3.common.Metadata;

public final class Mp4OrientationData implements Metadata.Entry {
  public final int orientation;

  public Mp4OrientationData(int orientation) {
    if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
      throw new IllegalArgumentException("Unsupported orientation " + orientation);
    }
    this.orientation = orientation;
  }
}
