/*
 * Stand-in for androidx.media3.exoplayer.source.MediaPeriod (Media3): one period of a media source:
 * it loads media, exposes its track groups and gives a SampleStream for each selected track.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import java.io.IOException;

public interface MediaPeriod {
  /** Hears a period's preparation and its wish to load more. */
  interface Callback {
    void onPrepared(MediaPeriod mediaPeriod);

    void onContinueLoadingRequested(MediaPeriod source);
  }

  /** Starts preparing; callback.onPrepared comes on the calling thread's looper. */
  void prepare(Callback callback, long positionUs);

  void maybeThrowPrepareError() throws IOException;

  TrackGroupArray getTrackGroups();

  /**
   * Applies selections. streams holds the current stream per selection on entry and the stream to
   * read on return; streamResetFlags marks the new ones. Returns the position playback goes on
   * from.
   */
  long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
      boolean[] streamResetFlags, long positionUs);

  void discardBuffer(long positionUs, boolean toKeyframe);

  /** A position playback must jump to, or C.TIME_UNSET. */
  long readDiscontinuity();

  long seekToUs(long positionUs);

  long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters);

  /** End of the loaded media, or C.TIME_END_OF_SOURCE once everything is loaded. */
  long getBufferedPositionUs();

  long getNextLoadPositionUs();

  boolean continueLoading(LoadingInfo loadingInfo);

  boolean isLoading();

  void reevaluateBuffer(long positionUs);
}
