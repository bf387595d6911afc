/*
 * Stand-in for androidx.media3.common.Timeline (Media3): the windows of the player's playlist.
 * The player stand-in plays one item at a time, so its timelines hold at most one window, each
 * window with one period.
 */
package androidx.media3.common;

public abstract class Timeline {
  public static final Timeline EMPTY = new Timeline() {
    @Override public int getWindowCount() { return 0; }
    @Override public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
      throw new IndexOutOfBoundsException();
    }
  };

  public abstract int getWindowCount();

  public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

  public final Window getWindow(int windowIndex, Window window) {
    return getWindow(windowIndex, window, 0);
  }

  public final boolean isEmpty() {
    return getWindowCount() == 0;
  }

  /** A piece of media, as the player shows it: its item, duration, default position and kind. */
  public static final class Window {
    public Object uid;
    public MediaItem mediaItem = MediaItem.EMPTY;
    public boolean isSeekable;
    public boolean isDynamic;
    public boolean isLive;
    /** True while the window only stands for media whose real structure is not known yet. */
    public boolean isPlaceholder;
    public long defaultPositionUs;
    public long durationUs = C.TIME_UNSET;

    public Window() {}

    public Window set(Object uid, MediaItem mediaItem, boolean isSeekable, boolean isDynamic,
        boolean isLive, boolean isPlaceholder, long defaultPositionUs, long durationUs) {
      this.uid = uid;
      this.mediaItem = mediaItem;
      this.isSeekable = isSeekable;
      this.isDynamic = isDynamic;
      this.isLive = isLive;
      this.isPlaceholder = isPlaceholder;
      this.defaultPositionUs = defaultPositionUs;
      this.durationUs = durationUs;
      return this;
    }
  }
}
