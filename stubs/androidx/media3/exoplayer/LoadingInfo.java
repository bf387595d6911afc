/*
 * Stand-in for androidx.media3.exoplayer.LoadingInfo (Media3): the playback state handed to
 * MediaPeriod.continueLoading.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.C;

/**
 * An immutable snapshot built only through Builder; any field left unset keeps C.TIME_UNSET, even
 * the float speed.
 */
public final class LoadingInfo {
  public final long playbackPositionUs;
  public final float playbackSpeed;
  public final long lastRebufferRealtimeMs;

  private LoadingInfo(Builder builder) {
    playbackPositionUs = builder.playbackPositionUs;
    playbackSpeed = builder.playbackSpeed;
    lastRebufferRealtimeMs = builder.lastRebufferRealtimeMs;
  }

  public static final class Builder {
    private long playbackPositionUs = C.TIME_UNSET;
    private float playbackSpeed = C.TIME_UNSET;
    private long lastRebufferRealtimeMs = C.TIME_UNSET;

    public Builder setPlaybackPositionUs(long playbackPositionUs) { this.playbackPositionUs = playbackPositionUs; return this; }
    public Builder setPlaybackSpeed(float playbackSpeed) { this.playbackSpeed = playbackSpeed; return this; }
    public Builder setLastRebufferRealtimeMs(long lastRebufferRealtimeMs) { this.lastRebufferRealtimeMs = lastRebufferRealtimeMs; return this; }

    public LoadingInfo build() {
      return new LoadingInfo(this);
    }
  }
}
