/*
 * Stand-in for androidx.media3.exoplayer.source.ProgressiveMediaSource (Media3): the source for a
 * single media file or stream, read by a ProgressiveMediaPeriod. Its timeline is a placeholder
 * until the period has opened the data and knows the duration.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * Unlike Media3, where instances come from ProgressiveMediaSource.Factory, this stub is built
 * straight from the item, data source factory and error policy.
 */
public final class ProgressiveMediaSource extends BaseMediaSource implements ProgressiveMediaPeriod.Listener {
  private final MediaItem mediaItem;
  private final DataSource.Factory dataSourceFactory;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private TransferListener transferListener;
  private boolean timelineIsPlaceholder = true;
  private long timelineDurationUs = C.TIME_UNSET;
  private boolean timelineIsSeekable;
  private boolean timelineIsLive;

  ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
      LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  protected void prepareSourceInternal(TransferListener mediaTransferListener) {
    transferListener = mediaTransferListener;
    notifySourceInfoRefreshed();
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() {}

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    return new ProgressiveMediaPeriod(mediaItem.localConfiguration.uri, dataSourceFactory, transferListener,
        loadErrorHandlingPolicy, this, allocator);
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    ((ProgressiveMediaPeriod) mediaPeriod).release();
  }

  /**
   * Does nothing in this stub, while Media3 releases its DRM session manager here.
   */
  @Override
  protected void releaseSourceInternal() {}

  @Override
  public void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive) {
    // A C.TIME_UNSET duration is stored as given here, while Media3 first swaps it for the
    // duration it already knows, so an unset report does not wipe out a known one.
    if (!timelineIsPlaceholder && timelineDurationUs == durationUs && timelineIsSeekable == isSeekable
        && timelineIsLive == isLive) {
      return;
    }
    timelineDurationUs = durationUs;
    timelineIsSeekable = isSeekable;
    timelineIsLive = isLive;
    timelineIsPlaceholder = false;
    notifySourceInfoRefreshed();
  }

  private void notifySourceInfoRefreshed() {
    refreshSourceInfo(timelineIsPlaceholder
        ? SinglePeriodTimeline.placeholder(mediaItem)
        : new SinglePeriodTimeline(timelineDurationUs, timelineIsSeekable, false, timelineIsLive, null, mediaItem));
  }
}
