/*
 * Stand-in for androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection (Media3): selects,
 * among its tracks, the highest bitrate that fits in bandwidthFraction of the bandwidth estimate
 * (the lowest one when none fits). The choice is made when the selection is created; Media3's
 * switching during playback, with its buffer-duration thresholds, is not reproduced (the factory
 * takes them and keeps only the bandwidth fraction).
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection extends BaseTrackSelection {
  public static class Factory implements ExoTrackSelection.Factory {
    private final float bandwidthFraction;

    public Factory(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
        int minDurationToRetainAfterDiscardMs, int maxWidthToDiscard, int maxHeightToDiscard,
        float bandwidthFraction) {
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
