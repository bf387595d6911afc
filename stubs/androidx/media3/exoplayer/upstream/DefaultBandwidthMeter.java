/*
 * Stand-in for androidx.media3.exoplayer.upstream.DefaultBandwidthMeter (Media3): measures network
 * transfers (local files are not counted). Each finished transfer is one sample; the estimate is
 * the bitrate over all bytes and time measured so far, weighted toward recent samples by keeping
 * only the last 2000 ms-or-more worth of them. Samples are posted to each listener's handler.
 */
package androidx.media3.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
  public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;
  private static final long ELAPSED_MILLIS_FOR_ESTIMATE = 2000;

  private static final class Listener {
    final Handler handler;
    final EventListener listener;

    Listener(Handler handler, EventListener listener) {
      this.handler = handler;
      this.listener = listener;
    }
  }

  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  /** Recent samples as {elapsedMs, bytes}. */
  private final ArrayDeque<long[]> samples = new ArrayDeque<>();
  private int streamCount;
  private long sampleStartTimeMs;
  private long sampleBytesTransferred;
  private long bitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public TransferListener getTransferListener() {
    return this;
  }

  @Override
  public void addEventListener(Handler eventHandler, EventListener eventListener) {
    listeners.add(new Listener(eventHandler, eventListener));
  }

  @Override
  public void removeEventListener(EventListener eventListener) {
    for (Listener listener : listeners) {
      if (listener.listener == eventListener) listeners.remove(listener);
    }
  }

  @Override
  public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    if (!isNetwork) return;
    if (streamCount++ == 0) sampleStartTimeMs = SystemClock.elapsedRealtime();
  }

  @Override
  public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
    if (isNetwork) sampleBytesTransferred += bytes;
  }

  @Override
  public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    if (!isNetwork) return;
    final int elapsedMs;
    final long bytes;
    final long estimate;
    synchronized (this) {
      if (streamCount == 0) return;
      long nowMs = SystemClock.elapsedRealtime();
      elapsedMs = (int) (nowMs - sampleStartTimeMs);
      bytes = sampleBytesTransferred;
      if (elapsedMs > 0) {
        samples.addLast(new long[] {elapsedMs, bytes});
        long totalMs = 0;
        long totalBytes = 0;
        for (long[] sample : samples) {
          totalMs += sample[0];
          totalBytes += sample[1];
        }
        while (samples.size() > 1 && totalMs - samples.peekFirst()[0] >= ELAPSED_MILLIS_FOR_ESTIMATE) {
          long[] dropped = samples.removeFirst();
          totalMs -= dropped[0];
          totalBytes -= dropped[1];
        }
        // The estimate here is total bytes over total time of the kept samples, updated on every
        // sample. Media3 instead takes a weighted median of the per-sample bitrates, and only
        // updates it once enough time or bytes have been measured.
        bitrateEstimate = totalBytes * 8000 / totalMs;
      }
      estimate = bitrateEstimate;
      if (--streamCount > 0) sampleStartTimeMs = nowMs;
      sampleBytesTransferred = 0;
    }
    if (elapsedMs <= 0 && bytes == 0) return;
    for (Listener listener : listeners) {
      listener.handler.post(() -> {
        if (listeners.contains(listener)) listener.listener.onBandwidthSample(elapsedMs, bytes, estimate);
      });
    }
  }
}
