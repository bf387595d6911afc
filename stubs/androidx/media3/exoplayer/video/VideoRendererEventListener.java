/*
 * Stand-in for androidx.media3.exoplayer.video.VideoRendererEventListener (Media3): the events of
 * a video renderer, with the EventDispatcher that posts them to the listener's handler.
 */
package androidx.media3.exoplayer.video;

import android.os.Handler;
import android.os.SystemClock;
import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface VideoRendererEventListener {
  default void onVideoEnabled(DecoderCounters counters) {}

  default void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

  default void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

  default void onDroppedFrames(int count, long elapsedMs) {}

  default void onVideoSizeChanged(VideoSize videoSize) {}

  /** output is what the frame was drawn to; renderTimeMs is SystemClock.elapsedRealtime(). */
  default void onRenderedFirstFrame(Object output, long renderTimeMs) {}

  default void onVideoDecoderReleased(String decoderName) {}

  default void onVideoDisabled(DecoderCounters counters) {}

  default void onVideoCodecError(Exception videoCodecError) {}

  /** Posts events to a listener on its handler; without either, events are dropped. */
  final class EventDispatcher {
    private final Handler handler;
    private final VideoRendererEventListener listener;

    public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
      // A listener given with a null handler has its events silently dropped in this stub.
      // Media3's EventDispatcher requires a handler whenever a listener is set and fails on null.
      this.handler = listener != null ? handler : null;
      this.listener = listener;
    }

    private void post(Runnable event) {
      if (handler != null) handler.post(event);
    }

    public void enabled(DecoderCounters counters) { post(() -> listener.onVideoEnabled(counters)); }

    public void decoderInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
      post(() -> listener.onVideoDecoderInitialized(name, initializedTimestampMs, initializationDurationMs));
    }

    public void inputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
      post(() -> listener.onVideoInputFormatChanged(format, evaluation));
    }

    public void droppedFrames(int count, long elapsedMs) { post(() -> listener.onDroppedFrames(count, elapsedMs)); }

    public void videoSizeChanged(VideoSize size) { post(() -> listener.onVideoSizeChanged(size)); }

    public void renderedFirstFrame(Object output) {
      long renderTimeMs = SystemClock.elapsedRealtime();
      post(() -> listener.onRenderedFirstFrame(output, renderTimeMs));
    }

    public void decoderReleased(String name) { post(() -> listener.onVideoDecoderReleased(name)); }

    public void disabled(DecoderCounters counters) { post(() -> listener.onVideoDisabled(counters)); }

    public void videoCodecError(Exception error) { post(() -> listener.onVideoCodecError(error)); }
  }
}
