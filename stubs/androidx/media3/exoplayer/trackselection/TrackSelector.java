/*
 * Stand-in for androidx.media3.exoplayer.trackselection.TrackSelector (Media3): chooses which
 * tracks the renderers play, and tells the player when a new choice is needed.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public abstract class TrackSelector {
  /** Hears that the selections made before must be made again. */
  public interface InvalidationListener {
    void onTrackSelectionsInvalidated();
  }

  private InvalidationListener listener;
  private BandwidthMeter bandwidthMeter;

  public void init(InvalidationListener listener, BandwidthMeter bandwidthMeter) {
    this.listener = listener;
    this.bandwidthMeter = bandwidthMeter;
  }

  public void release() {
    listener = null;
    bandwidthMeter = null;
  }

  public abstract TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities,
      TrackGroupArray trackGroups) throws ExoPlaybackException;

  public abstract TrackSelectionParameters getParameters();

  public abstract void setParameters(TrackSelectionParameters parameters);

  protected final void invalidate() {
    if (listener != null) listener.onTrackSelectionsInvalidated();
  }

  protected final BandwidthMeter getBandwidthMeter() {
    return bandwidthMeter;
  }
}
