/*
 * Stand-in for androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer (Media3 FFmpeg extension): an
 * audio renderer that decodes with FFmpeg into the given AudioSink. Without the FFmpeg native
 * library (see FfmpegLibrary) it supports no format, and if it is made to play one anyway its
 * decoder cannot be created, which is reported as ERROR_CODE_DECODER_INIT_FAILED (FfmpegRenderer).
 */
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;

public final class FfmpegAudioRenderer extends FfmpegRenderer {
  private static final String TAG = "FfmpegAudioRenderer";

  private final AudioRendererEventListener.EventDispatcher eventDispatcher;
  private final AudioSink audioSink;

  public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
    super(C.TRACK_TYPE_AUDIO);
    this.eventDispatcher = new AudioRendererEventListener.EventDispatcher(eventHandler, eventListener);
    this.audioSink = audioSink;
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  void onCodecError(Exception error) {
    eventDispatcher.audioCodecError(error);
  }

  @Override
  protected void onReset() {
    audioSink.reset();
  }
}
