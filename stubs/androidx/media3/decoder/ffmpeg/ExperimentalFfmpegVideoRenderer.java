/*
 * Stand-in for androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer (Media3 FFmpeg
 * extension): a video renderer that decodes with FFmpeg. Without the FFmpeg native library (see
 * FfmpegLibrary) it supports no format, and if it is made to play one anyway its decoder cannot be
 * created, which is reported as ERROR_CODE_DECODER_INIT_FAILED (FfmpegRenderer).
 */
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class ExperimentalFfmpegVideoRenderer extends FfmpegRenderer {
  private static final String TAG = "ExperimentalFfmpegVideoRenderer";

  private final VideoRendererEventListener.EventDispatcher eventDispatcher;

  public ExperimentalFfmpegVideoRenderer(long allowedJoiningTimeMs, Handler eventHandler,
      VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
    super(C.TRACK_TYPE_VIDEO);
    this.eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  void onCodecError(Exception error) {
    eventDispatcher.videoCodecError(error);
  }
}
