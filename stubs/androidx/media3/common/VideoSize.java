/*
 * Stand-in for androidx.media3.common.VideoSize (Media3): the size of the rendered video.
 */
package androidx.media3.common;

public final class VideoSize {
  public final int width;
  public final int height;

  public VideoSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VideoSize && ((VideoSize) o).width == width && ((VideoSize) o).height == height;
  }

  @Override
  public int hashCode() {
    return 31 * width + height;
  }
}
