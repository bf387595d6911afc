/*
 * Stand-in for androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl (Media3): in Media3 it
 * speeds live playback up or down within the fallback speed range. The progressive sources of this
 * stand-in carry no live configuration, so the player never asks it and the builder keeps nothing.
 */
package androidx.media3.exoplayer;

public final class DefaultLivePlaybackSpeedControl implements LivePlaybackSpeedControl {
  public static final class Builder {
    public Builder setFallbackMinPlaybackSpeed(float speed) { return this; }
    public Builder setFallbackMaxPlaybackSpeed(float speed) { return this; }

    public DefaultLivePlaybackSpeedControl build() {
      return new DefaultLivePlaybackSpeedControl();
    }
  }

  private DefaultLivePlaybackSpeedControl() {}
}
