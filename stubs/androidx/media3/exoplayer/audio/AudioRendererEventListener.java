/*
 * Stand-in for androidx.media3.exoplayer.audio.AudioRendererEventListener (Media3): the events of
 * an audio renderer and its sink, with the EventDispatcher that posts them to the listener's
 * handler.
 */
package androidx.media3.exoplayer.audio;

import android.os.Handler;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface AudioRendererEventListener {
  default void onAudioEnabled(DecoderCounters counters) {}

  default void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

  default void onAudioInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

  default void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

  default void onAudioDecoderReleased(String decoderName) {}

  default void onAudioDisabled(DecoderCounters counters) {}

  default void onAudioCodecError(Exception audioCodecError) {}

  default void onAudioSinkError(Exception audioSinkError) {}

  default void onAudioTrackInitialized(AudioSink.AudioTrackConfig audioTrackConfig) {}

  default void onAudioTrackReleased(AudioSink.AudioTrackConfig audioTrackConfig) {}

  /** Posts events to a listener on its handler; without either, events are dropped. */
  final class EventDispatcher {
    private final Handler handler;
    private final AudioRendererEventListener listener;

    public EventDispatcher(Handler handler, AudioRendererEventListener listener) {
      // Media3 requires a handler whenever a listener is given and throws on null; this stub
      // accepts a null handler with a non-null listener and then drops every event.
      this.handler = listener != null ? handler : null;
      this.listener = listener;
    }

    private void post(Runnable event) {
      if (handler != null) handler.post(event);
    }

    public void enabled(DecoderCounters counters) { post(() -> listener.onAudioEnabled(counters)); }

    public void decoderInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
      post(() -> listener.onAudioDecoderInitialized(name, initializedTimestampMs, initializationDurationMs));
    }

    public void inputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
      post(() -> listener.onAudioInputFormatChanged(format, evaluation));
    }

    public void underrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
      post(() -> listener.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs));
    }

    public void decoderReleased(String name) { post(() -> listener.onAudioDecoderReleased(name)); }

    /**
     * Media3 brings the counters up to date before reporting them as disabled; this stub posts
     * them as they stand.
     */
    public void disabled(DecoderCounters counters) { post(() -> listener.onAudioDisabled(counters)); }

    public void audioCodecError(Exception error) { post(() -> listener.onAudioCodecError(error)); }

    public void audioSinkError(Exception error) { post(() -> listener.onAudioSinkError(error)); }

    public void audioTrackInitialized(AudioSink.AudioTrackConfig config) { post(() -> listener.onAudioTrackInitialized(config)); }

    public void audioTrackReleased(AudioSink.AudioTrackConfig config) { post(() -> listener.onAudioTrackReleased(config)); }
  }
}
