/*
 * Stand-in for androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer (Media3 FFmpeg extension): an
 * audio renderer that decodes with FFmpeg into the given AudioSink. Without the FFmpeg native
 * library (see FfmpegLibrary) it supports no format, and if it is made to play one anyway its
 * decoder cannot be created, which is reported as ERROR_CODE_DECODER_INIT_FAILED.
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
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.SampleStream;

public final class FfmpegAudioRenderer extends BaseRenderer {
  private static final String TAG = "FfmpegAudioRenderer";

  private final AudioRendererEventListener.EventDispatcher eventDispatcher;
  private final AudioSink audioSink;
  private final DecoderInputBuffer flagsOnlyBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);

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
  public int supportsFormat(Format format) {
    if (!FfmpegLibrary.isAvailable() || !MimeTypes.isAudio(format.sampleMimeType)) return C.FORMAT_UNSUPPORTED_TYPE;
    return FfmpegLibrary.supportsFormat(format.sampleMimeType) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    FormatHolder formatHolder = getFormatHolder();
    flagsOnlyBuffer.clear();
    int result = readSource(formatHolder, flagsOnlyBuffer, SampleStream.FLAG_REQUIRE_FORMAT | SampleStream.FLAG_OMIT_SAMPLE_DATA);
    if (result != C.RESULT_FORMAT_READ) return;
    Exception error = new IllegalStateException("The FFmpeg library is not available");
    eventDispatcher.audioCodecError(error);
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

  @Override
  protected void onReset() {
    audioSink.reset();
  }
}
