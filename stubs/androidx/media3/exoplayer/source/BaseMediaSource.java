/*
 * Stand-in for androidx.media3.exoplayer.source.BaseMediaSource (Media3): keeps the source's
 * callers and its latest timeline; subclasses prepare in prepareSourceInternal and publish
 * timelines with refreshSourceInfo.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import java.util.ArrayList;

public abstract class BaseMediaSource implements MediaSource {
  private final ArrayList<MediaSourceCaller> callers = new ArrayList<>();
  private Timeline timeline;

  protected abstract void prepareSourceInternal(TransferListener mediaTransferListener);

  protected abstract void releaseSourceInternal();

  protected final void refreshSourceInfo(Timeline timeline) {
    this.timeline = timeline;
    for (MediaSourceCaller caller : new ArrayList<>(callers)) {
      caller.onSourceInfoRefreshed(this, timeline);
    }
  }

  @Override
  public final void prepareSource(MediaSourceCaller caller, TransferListener mediaTransferListener) {
    // Media3 requires every caller to prepare on the first caller's looper; this stub takes
    // callers from any thread without checking.
    callers.add(caller);
    if (callers.size() == 1) {
      prepareSourceInternal(mediaTransferListener);
    } else if (timeline != null) {
      caller.onSourceInfoRefreshed(this, timeline);
    }
  }

  @Override
  public final void releaseSource(MediaSourceCaller caller) {
    callers.remove(caller);
    if (callers.isEmpty()) {
      timeline = null;
      releaseSourceInternal();
    }
  }
}
