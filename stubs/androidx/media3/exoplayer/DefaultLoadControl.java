/*
 * Stand-in for androidx.media3.exoplayer.DefaultLoadControl (Media3): buffers between
 * minBufferMs and maxBufferMs ahead; a byte target (set, or 13 MiB by default) also stops loading
 * unless time is prioritized over size and the minimum is not reached yet. Playback starts with
 * bufferForPlaybackMs buffered, or bufferForPlaybackAfterRebufferMs after a stall.
 */
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {
  public static final int DEFAULT_MIN_BUFFER_MS = 50_000;
  public static final int DEFAULT_MAX_BUFFER_MS = 50_000;
  public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
  public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;
  /**
   * This stub uses a fixed default, whereas in Media3 the default is C.LENGTH_UNSET, which makes
   * the control derive the byte target from the selected tracks.
   */
  public static final int DEFAULT_TARGET_BUFFER_BYTES = 13 * 1024 * 1024;
  public static final int DEFAULT_BACK_BUFFER_DURATION_MS = 0;
  private static final int ALLOCATION_SIZE = 64 * 1024;

  public static final class Builder {
    private int minBufferMs = DEFAULT_MIN_BUFFER_MS;
    private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;
    private int bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS;
    private int bufferForPlaybackAfterRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
    private int targetBufferBytes = DEFAULT_TARGET_BUFFER_BYTES;
    private boolean prioritizeTimeOverSizeThresholds;
    private int backBufferDurationMs = DEFAULT_BACK_BUFFER_DURATION_MS;
    private boolean retainBackBufferFromKeyframe;

    public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
        int bufferForPlaybackAfterRebufferMs) {
      // This stub checks only minBufferMs against maxBufferMs, while Media3 also rejects negative
      // playback thresholds and a minBufferMs below either playback threshold.
      if (minBufferMs > maxBufferMs) throw new IllegalArgumentException("minBufferMs > maxBufferMs");
      this.minBufferMs = minBufferMs;
      this.maxBufferMs = maxBufferMs;
      this.bufferForPlaybackMs = bufferForPlaybackMs;
      this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
      return this;
    }

    public Builder setTargetBufferBytes(int targetBufferBytes) {
      this.targetBufferBytes = targetBufferBytes;
      return this;
    }

    public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
      this.prioritizeTimeOverSizeThresholds = prioritize;
      return this;
    }

    /**
     * A negative duration is accepted here, whereas Media3 rejects it.
     */
    public Builder setBackBuffer(int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
      this.backBufferDurationMs = backBufferDurationMs;
      this.retainBackBufferFromKeyframe = retainBackBufferFromKeyframe;
      return this;
    }

    /**
     * This builder may build more than once, while Media3's throws on a second build.
     */
    public DefaultLoadControl build() {
      return new DefaultLoadControl(this);
    }
  }

  private final DefaultAllocator allocator = new DefaultAllocator(true, ALLOCATION_SIZE);
  private final long minBufferUs;
  private final long maxBufferUs;
  private final long bufferForPlaybackUs;
  private final long bufferForPlaybackAfterRebufferUs;
  private final int targetBufferBytes;
  private final boolean prioritizeTimeOverSizeThresholds;
  private final long backBufferDurationUs;
  private final boolean retainBackBufferFromKeyframe;
  private boolean isLoading;

  private DefaultLoadControl(Builder builder) {
    minBufferUs = builder.minBufferMs * 1000L;
    maxBufferUs = builder.maxBufferMs * 1000L;
    bufferForPlaybackUs = builder.bufferForPlaybackMs * 1000L;
    bufferForPlaybackAfterRebufferUs = builder.bufferForPlaybackAfterRebufferMs * 1000L;
    targetBufferBytes = builder.targetBufferBytes;
    prioritizeTimeOverSizeThresholds = builder.prioritizeTimeOverSizeThresholds;
    backBufferDurationUs = builder.backBufferDurationMs * 1000L;
    retainBackBufferFromKeyframe = builder.retainBackBufferFromKeyframe;
  }

  @Override public void onPrepared() { reset(); }
  @Override public void onStopped() { reset(); }
  @Override public void onReleased() { reset(); }

  private void reset() {
    isLoading = false;
    allocator.trim();
  }

  @Override public Allocator getAllocator() { return allocator; }
  @Override public long getBackBufferDurationUs() { return backBufferDurationUs; }
  @Override public boolean retainBackBufferFromKeyframe() { return retainBackBufferFromKeyframe; }

  @Override
  public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
    boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferBytes;
    long minBufferUs = this.minBufferUs;
    if (playbackSpeed > 1) minBufferUs = Math.min((long) (minBufferUs * playbackSpeed), maxBufferUs);
    minBufferUs = Math.max(minBufferUs, 500_000);
    if (bufferedDurationUs < minBufferUs) {
      isLoading = prioritizeTimeOverSizeThresholds || !targetBufferSizeReached;
    } else if (bufferedDurationUs >= maxBufferUs || targetBufferSizeReached) {
      isLoading = false;
    }
    return isLoading;
  }

  @Override
  public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
    long neededUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
    return neededUs <= 0 || bufferedDurationUs >= (long) (neededUs / Math.max(playbackSpeed, 0.01f))
        || (!prioritizeTimeOverSizeThresholds && allocator.getTotalBytesAllocated() >= targetBufferBytes);
  }
}
