/*
 * Stand-in for androidx.media3.exoplayer.upstream.BandwidthMeter (Media3): estimates the network
 * bitrate from the transfers it hears and reports each new sample.
 */
package androidx.media3.exoplayer.upstream;

import android.os.Handler;
import androidx.media3.datasource.TransferListener;

public interface BandwidthMeter {
  /** Hears bandwidth samples. */
  interface EventListener {
    void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate);
  }

  /** Current estimate in bits per second. */
  long getBitrateEstimate();

  /** The listener to give data sources so their transfers are measured. */
  TransferListener getTransferListener();

  void addEventListener(Handler eventHandler, EventListener eventListener);

  void removeEventListener(EventListener eventListener);
}
