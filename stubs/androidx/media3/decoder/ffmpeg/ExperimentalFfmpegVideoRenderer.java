/*
 * Stand-in for androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer (Media3 FFmpeg
 * extension): a video renderer that decodes with FFmpeg. Without the FFmpeg native library (see
 * FfmpegLibrary) it supports no format, and if it is made to play one anyway its decoder cannot be
 * created, which is reported as ERROR_CODE_DECODER_INIT_FAILED.
 */
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class ExperimentalFfmpegVideoRenderer extends BaseRenderer {
  private static final String TAG = "ExperimentalFfmpegVideoRenderer";

  private final VideoRendererEventListener.EventDispatcher eventDispatcher;
  private final DecoderInputBuffer flagsOnlyBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);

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
  public int supportsFormat(Format format) {
    if (!FfmpegLibrary.isAvailable() || !MimeTypes.isVideo(format.sampleMimeType)) return C.FORMAT_UNSUPPORTED_TYPE;
    return FfmpegLibrary.supportsFormat(format.sampleMimeType) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    FormatHolder formatHolder = getFormatHolder();
    flagsOnlyBuffer.clear();
    int result = readSource(formatHolder, flagsOnlyBuffer, SampleStream.FLAG_REQUIRE_FORMAT | SampleStream.FLAG_OMIT_SAMPLE_DATA);
    if (result != C.RESULT_FORMAT_READ) return;
    Exception error = new IllegalStateException("The FFmpeg library is not available");
    eventDispatcher.videoCodecError(error);
    throw createRendererException(error, formatHolder.format, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public boolean isEnded() {
    return false;
  }
}
