/*
 * Stand-in for the part that the FFmpeg extension's renderers (FfmpegAudioRenderer,
 * ExperimentalFfmpegVideoRenderer) share in Media3's decoder renderers: without the FFmpeg native
 * library (see FfmpegLibrary) it supports no format, and if it is made to play one anyway its
 * decoder cannot be created, which is reported to onCodecError and as ERROR_CODE_DECODER_INIT_FAILED.
 */
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.SampleStream;

abstract class FfmpegRenderer extends BaseRenderer {
  private final DecoderInputBuffer flagsOnlyBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);

  FfmpegRenderer(int trackType) {
    super(trackType);
  }

  /** Tells the renderer's event listener that its decoder failed. */
  abstract void onCodecError(Exception error);

  @Override
  public final int supportsFormat(Format format) {
    if (!FfmpegLibrary.isAvailable() || MimeTypes.getTrackType(format.sampleMimeType) != getTrackType()) {
      return C.FORMAT_UNSUPPORTED_TYPE;
    }
    return FfmpegLibrary.supportsFormat(format.sampleMimeType) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE;
  }

  @Override
  public final void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    FormatHolder formatHolder = getFormatHolder();
    flagsOnlyBuffer.clear();
    int result = readSource(formatHolder, flagsOnlyBuffer, SampleStream.FLAG_REQUIRE_FORMAT | SampleStream.FLAG_OMIT_SAMPLE_DATA);
    if (result != C.RESULT_FORMAT_READ) return;
    Exception error = new IllegalStateException("The FFmpeg library is not available");
    onCodecError(error);
    throw createRendererException(error, formatHolder.format, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
  }

  @Override
  public final boolean isReady() {
    return false;
  }

  @Override
  public final boolean isEnded() {
    return false;
  }
}
