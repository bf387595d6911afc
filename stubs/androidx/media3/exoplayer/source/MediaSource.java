/*
 * Stand-in for androidx.media3.exoplayer.source.MediaSource (Media3): turns a media item into a
 * timeline and the media periods the player reads.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;

public interface MediaSource {
  /** Creates media sources for media items. */
  interface Factory {
    Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

    Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

    /** The C.CONTENT_TYPE_* values this factory handles. */
    int[] getSupportedTypes();

    MediaSource createMediaSource(MediaItem mediaItem);
  }

  /** Hears the source's timeline. */
  interface MediaSourceCaller {
    void onSourceInfoRefreshed(MediaSource source, Timeline timeline);
  }

  /** Names a period of the source. */
  final class MediaPeriodId {
    public final Object periodUid;
    public final long windowSequenceNumber;

    public MediaPeriodId(Object periodUid) {
      this(periodUid, -1);
    }

    public MediaPeriodId(Object periodUid, long windowSequenceNumber) {
      this.periodUid = periodUid;
      this.windowSequenceNumber = windowSequenceNumber;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof MediaPeriodId && periodUid.equals(((MediaPeriodId) o).periodUid)
          && windowSequenceNumber == ((MediaPeriodId) o).windowSequenceNumber;
    }

    @Override
    public int hashCode() {
      return periodUid.hashCode() * 31 + (int) windowSequenceNumber;
    }
  }

  MediaItem getMediaItem();

  /**
   * Starts preparing the source for caller; the timeline comes through
   * caller.onSourceInfoRefreshed. mediaTransferListener hears the transfers of media loads.
   */
  void prepareSource(MediaSourceCaller caller, TransferListener mediaTransferListener);

  void maybeThrowSourceInfoRefreshError() throws IOException;

  MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs);

  void releasePeriod(MediaPeriod mediaPeriod);

  void releaseSource(MediaSourceCaller caller);
}
