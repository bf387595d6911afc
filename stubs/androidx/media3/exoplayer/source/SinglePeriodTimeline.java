/*
 * Stand-in for androidx.media3.exoplayer.source.SinglePeriodTimeline (Media3): a timeline of one
 * window holding one period.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

public final class SinglePeriodTimeline extends Timeline {
  private static final Object UID = new Object();

  private final long durationUs;
  private final boolean isSeekable;
  private final boolean isDynamic;
  private final boolean isLive;
  private final boolean isPlaceholder;
  private final MediaItem mediaItem;

  /**
   * The manifest argument is dropped here, while Media3 keeps it and gives it out as the window's
   * manifest.
   */
  public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic, boolean isLive,
      Object manifest, MediaItem mediaItem) {
    this(durationUs, isSeekable, isDynamic, isLive, false, mediaItem);
  }

  SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic, boolean isLive,
      boolean isPlaceholder, MediaItem mediaItem) {
    this.durationUs = durationUs;
    this.isSeekable = isSeekable;
    this.isDynamic = isDynamic;
    this.isLive = isLive;
    this.isPlaceholder = isPlaceholder;
    this.mediaItem = mediaItem;
  }

  /** A timeline that only stands for mediaItem until its source knows more. */
  public static SinglePeriodTimeline placeholder(MediaItem mediaItem) {
    return new SinglePeriodTimeline(androidx.media3.common.C.TIME_UNSET, false, true, false, true, mediaItem);
  }

  @Override
  public int getWindowCount() {
    return 1;
  }

  @Override
  public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
    if (windowIndex != 0) throw new IndexOutOfBoundsException("window " + windowIndex);
    return window.set(UID, mediaItem, isSeekable, isDynamic, isLive, isPlaceholder, 0, durationUs);
  }
}
