/*
 * Stand-in for androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl (Media3): speeds playback
 * up when it is further behind the live edge than the target offset, and slows it down when it is
 * closer, in proportion to the difference and within the fallback speed range. The progressive
 * sources of this stand-in carry no live configuration, so the player never asks it.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.C;

public final class DefaultLivePlaybackSpeedControl implements LivePlaybackSpeedControl {
  public static final float DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED = 0.97f;
  public static final float DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED = 1.03f;
  public static final float DEFAULT_PROPORTIONAL_CONTROL_FACTOR = 0.1f;
  private static final long DEFAULT_TARGET_LIVE_OFFSET_US = 5_000_000;

  public static final class Builder {
    private float fallbackMinPlaybackSpeed = DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED;
    private float fallbackMaxPlaybackSpeed = DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED;
    private float proportionalControlFactor = DEFAULT_PROPORTIONAL_CONTROL_FACTOR;

    public Builder setFallbackMinPlaybackSpeed(float speed) { fallbackMinPlaybackSpeed = speed; return this; }
    public Builder setFallbackMaxPlaybackSpeed(float speed) { fallbackMaxPlaybackSpeed = speed; return this; }
    public Builder setProportionalControlFactor(float factor) { proportionalControlFactor = factor; return this; }

    public DefaultLivePlaybackSpeedControl build() {
      return new DefaultLivePlaybackSpeedControl(fallbackMinPlaybackSpeed, fallbackMaxPlaybackSpeed, proportionalControlFactor);
    }
  }

  private final float minPlaybackSpeed;
  private final float maxPlaybackSpeed;
  private final float proportionalControlFactor;

  private DefaultLivePlaybackSpeedControl(float minPlaybackSpeed, float maxPlaybackSpeed, float proportionalControlFactor) {
    this.minPlaybackSpeed = minPlaybackSpeed;
    this.maxPlaybackSpeed = maxPlaybackSpeed;
    this.proportionalControlFactor = proportionalControlFactor;
  }

  @Override
  public float getAdjustedPlaybackSpeed(long liveOffsetUs, long bufferedDurationUs) {
    if (liveOffsetUs == C.TIME_UNSET) return 1f;
    long offsetErrorUs = liveOffsetUs - DEFAULT_TARGET_LIVE_OFFSET_US;
    float speed = 1f + proportionalControlFactor * offsetErrorUs / 1_000_000f;
    return Math.max(minPlaybackSpeed, Math.min(speed, maxPlaybackSpeed));
  }
}
