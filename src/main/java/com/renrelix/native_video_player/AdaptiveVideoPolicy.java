/*
 * Supplies one shared, stateless set of adaptive track selection settings. Callers get a factory
 * from factory and pass their selector parameters builder through viewport, with the same
 * diagnostics flag for both.
 */
package com.renrelix.native_video_player;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/**
 * Adaptive track selection tuning; the flag raises the bandwidth fraction and
 * lifts viewport size constraints.
 */
@UnstableApi
public final class AdaptiveVideoPolicy {

  private AdaptiveVideoPolicy() {}
  public static final AdaptiveVideoPolicy INSTANCE = new AdaptiveVideoPolicy();

  public AdaptiveTrackSelection.Factory factory(boolean diagnostics) {
    // In Media3 argument order: 10 s before switching up, 25 s before switching down, 25 s of
    // buffer kept after a discard, and 0 by 0 as the largest discardable size.
    return new AdaptiveTrackSelection.Factory(
        10_000,
        25_000,
        25_000,
        0,
        0,
        diagnostics ? 0.75f : 0.70f);
  }

  public DefaultTrackSelector.Parameters.Builder viewport(
      DefaultTrackSelector.Parameters.Builder builder,
      boolean diagnostics) {
    if (diagnostics) builder.clearViewportSizeConstraints();
    return builder;
  }
}
