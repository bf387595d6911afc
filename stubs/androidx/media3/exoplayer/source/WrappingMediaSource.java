/*
 * Stand-in for androidx.media3.exoplayer.source.WrappingMediaSource (Media3): a source that wraps
 * one child source and passes everything to it; subclasses change what they need (the project's
 * RecordingMediaSource wraps the periods).
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.Allocator;
import java.io.IOException;

public abstract class WrappingMediaSource extends BaseMediaSource {
  protected final MediaSource mediaSource;
  private final MediaSourceCaller childCaller = (source, timeline) -> onChildSourceInfoRefreshed(timeline);
  private TransferListener mediaTransferListener;

  protected WrappingMediaSource(MediaSource mediaSource) {
    this.mediaSource = mediaSource;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaSource.getMediaItem();
  }

  @Override
  protected final void prepareSourceInternal(TransferListener mediaTransferListener) {
    this.mediaTransferListener = mediaTransferListener;
    prepareChildSource();
  }

  /** Prepares the wrapped source. */
  protected void prepareChildSource() {
    mediaSource.prepareSource(childCaller, mediaTransferListener);
  }

  /** Passes the child's timeline on unchanged. */
  protected void onChildSourceInfoRefreshed(Timeline newTimeline) {
    refreshSourceInfo(newTimeline);
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    mediaSource.maybeThrowSourceInfoRefreshError();
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    return mediaSource.createPeriod(id, allocator, startPositionUs);
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    mediaSource.releasePeriod(mediaPeriod);
  }

  @Override
  protected void releaseSourceInternal() {
    mediaSource.releaseSource(childCaller);
  }
}
