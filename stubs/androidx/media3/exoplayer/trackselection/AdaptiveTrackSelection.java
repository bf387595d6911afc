/*
 * Stand-in for androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection (Media3): selects,
 * among its tracks, the highest bitrate that fits in bandwidthFraction of the bandwidth estimate
 * (the lowest one when none fits). The choice is made when the selection is created; Media3's
 * switching during playback, with its buffer-duration thresholds, is not reproduced (they are
 * kept on the factory).
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection extends BaseTrackSelection {
  public static final int DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS = 10_000;
  public static final int DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS = 25_000;
  public static final int DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25_000;
  public static final int DEFAULT_MAX_WIDTH_TO_DISCARD = 1279;
  public static final int DEFAULT_MAX_HEIGHT_TO_DISCARD = 719;
  public static final float DEFAULT_BANDWIDTH_FRACTION = 0.7f;

  public static class Factory implements ExoTrackSelection.Factory {
    private final int minDurationForQualityIncreaseMs;
    private final int maxDurationForQualityDecreaseMs;
    private final int minDurationToRetainAfterDiscardMs;
    private final int maxWidthToDiscard;
    private final int maxHeightToDiscard;
    private final float bandwidthFraction;

    public Factory() {
      this(DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS, DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
          DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, DEFAULT_MAX_WIDTH_TO_DISCARD,
          DEFAULT_MAX_HEIGHT_TO_DISCARD, DEFAULT_BANDWIDTH_FRACTION);
    }

    public Factory(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
        int minDurationToRetainAfterDiscardMs, int maxWidthToDiscard, int maxHeightToDiscard,
        float bandwidthFraction) {
      this.minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
      this.maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
      this.minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
      this.maxWidthToDiscard = maxWidthToDiscard;
      this.maxHeightToDiscard = maxHeightToDiscard;
      this.bandwidthFraction = bandwidthFraction;
    }

    @Override
    public ExoTrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter) {
      ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
      for (int i = 0; i < definitions.length; i++) {
        Definition definition = definitions[i];
        if (definition == null || definition.tracks.length == 0) continue;
        long estimate = bandwidthMeter == null ? Long.MAX_VALUE : bandwidthMeter.getBitrateEstimate();
        selections[i] = new AdaptiveTrackSelection(definition.group, definition.tracks, (long) (estimate * bandwidthFraction));
      }
      return selections;
    }
  }

  private final int selectedIndex;

  AdaptiveTrackSelection(TrackGroup group, int[] tracks, long allowedBitrate) {
    super(group, tracks, 0);
    int chosen = length - 1; // formats are ordered by decreasing bitrate
    for (int i = 0; i < length; i++) {
      if (getFormat(i).bitrate <= allowedBitrate) {
        chosen = i;
        break;
      }
    }
    selectedIndex = chosen;
  }

  @Override
  public int getSelectedIndex() {
    return selectedIndex;
  }
}
