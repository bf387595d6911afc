/*
 * Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecRenderer (Media3): a renderer that
 * decodes through a MediaCodecAdapter. On the first input format it asks the MediaCodecSelector
 * (through getDecoderInfos) for decoders and creates the first one that the adapter factory can
 * open (trying the next ones only with decoder fallback enabled); no decoder gives
 * ERROR_CODE_DECODER_INIT_FAILED. Each render feeds samples from the stream into the codec and
 * hands the codec's output buffers to processOutputBuffer, which the video and audio renderers
 * implement. Samples before the last reset position are decoded but their output is only skipped.
 */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.SampleStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class MediaCodecRenderer extends BaseRenderer {
  /** Thrown when no decoder could be set up for a format. */
  public static class DecoderInitializationException extends Exception {
    public final String mimeType;
    public final MediaCodecInfo codecInfo;

    public DecoderInitializationException(Format format, Throwable cause, MediaCodecInfo codecInfo) {
      super("Decoder init failed: " + (codecInfo == null ? "no suitable decoder" : codecInfo.name) + ", " + format, cause);
      this.mimeType = format.sampleMimeType;
      this.codecInfo = codecInfo;
    }
  }

  private final MediaCodecAdapter.Factory codecAdapterFactory;
  private final MediaCodecSelector mediaCodecSelector;
  private final boolean enableDecoderFallback;
  private final DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
  private final DecoderInputBuffer noDataBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);
  private final MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
  protected DecoderCounters decoderCounters = new DecoderCounters();
  private Format inputFormat;
  private Format codecInputFormat;
  private MediaCodecAdapter codec;
  private MediaCodecInfo codecInfo;
  private MediaFormat codecOutputMediaFormat;
  private int inputIndex = C.INDEX_UNSET;
  private int outputIndex = C.INDEX_UNSET;
  private ByteBuffer outputBuffer;
  private boolean isDecodeOnlyOutputBuffer;
  private boolean inputStreamEnded;
  private boolean outputStreamEnded;
  private boolean codecReceivedEos;

  public MediaCodecRenderer(int trackType, MediaCodecAdapter.Factory codecAdapterFactory,
      MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback) {
    super(trackType);
    this.codecAdapterFactory = codecAdapterFactory;
    this.mediaCodecSelector = mediaCodecSelector;
    this.enableDecoderFallback = enableDecoderFallback;
  }

  /** C.FORMAT_* support for format: of this renderer's track type, with a decoder the selector offers. */
  @Override
  public final int supportsFormat(Format format) throws ExoPlaybackException {
    if (MimeTypes.getTrackType(format.sampleMimeType) != getTrackType()) return C.FORMAT_UNSUPPORTED_TYPE;
    try {
      return getDecoderInfos(format).isEmpty() ? C.FORMAT_UNSUPPORTED_SUBTYPE : C.FORMAT_HANDLED;
    } catch (MediaCodecUtil.DecoderQueryException e) {
      throw createRendererException(e, format, PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED);
    }
  }

  /** Decoders for format, in the order they are tried. */
  private List<MediaCodecInfo> getDecoderInfos(Format format) throws MediaCodecUtil.DecoderQueryException {
    if (format.sampleMimeType == null) return Collections.emptyList();
    return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, false, false);
  }

  /** Adds format's initialization data (csd-0, csd-1, ...) and maximum input size to mediaFormat. */
  protected static MediaFormat withCodecData(MediaFormat mediaFormat, Format format) {
    for (int i = 0; i < format.initializationData.size(); i++) {
      mediaFormat.setByteBuffer("csd-" + i, ByteBuffer.wrap(format.initializationData.get(i)));
    }
    if (format.maxInputSize != Format.NO_VALUE) mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, format.maxInputSize);
    return mediaFormat;
  }

  protected abstract MediaCodecAdapter.Configuration getMediaCodecConfiguration(MediaCodecInfo codecInfo,
      Format format, MediaCrypto crypto, float codecOperatingRate);

  /**
   * Handles one output buffer; returns whether it is done with it (false keeps it for the next
   * render).
   */
  protected abstract boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec,
      ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
      boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format) throws ExoPlaybackException;

  protected void onCodecInitialized(String name, MediaCodecAdapter.Configuration configuration,
      long initializedTimestampMs, long initializationDurationMs) {}

  protected void onCodecReleased(String name) {}

  protected void onCodecError(Exception codecError) {}

  protected void onOutputFormatChanged(Format format, MediaFormat mediaFormat) throws ExoPlaybackException {}

  /** Called with each sample right before it is queued to the codec; buffer.data is readable. */
  protected void onQueueInputBuffer(DecoderInputBuffer buffer) throws ExoPlaybackException {}

  /** Called once the last output buffer has been processed. */
  protected void renderToEndOfStream() throws ExoPlaybackException {}

  protected final MediaCodecAdapter getCodec() {
    return codec;
  }

  protected final MediaCodecInfo getCodecInfo() {
    return codecInfo;
  }

  protected final MediaFormat getCodecOutputMediaFormat() {
    return codecOutputMediaFormat;
  }

  @Override
  protected void onEnabled(boolean joining) throws ExoPlaybackException {
    decoderCounters = new DecoderCounters();
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    inputStreamEnded = false;
    outputStreamEnded = false;
    if (codec != null && flushOrReleaseCodec()) maybeInitCodec();
  }

  @Override
  protected void onDisabled() {
    inputFormat = null;
    releaseCodec();
  }

  @Override
  protected void onReset() {
    releaseCodec();
  }

  @Override
  public boolean isEnded() {
    return outputStreamEnded;
  }

  @Override
  public boolean isReady() {
    return inputFormat != null && (isSourceReady() || outputIndex != C.INDEX_UNSET);
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    if (outputStreamEnded) {
      renderToEndOfStream();
      return;
    }
    if (inputFormat == null && !readSourceOmittingSampleData(SampleStream.FLAG_REQUIRE_FORMAT)) return;
    maybeInitCodec();
    if (codec != null) {
      while (drainOutputBuffer(positionUs, elapsedRealtimeUs)) {}
      while (feedInputBuffer()) {}
    } else {
      decoderCounters.skippedInputBufferCount += skipSource(positionUs);
      readSourceOmittingSampleData(0);
    }
    synchronized (decoderCounters) {
      decoderCounters.ensureUpdated();
    }
  }

  private boolean readSourceOmittingSampleData(int readFlags) throws ExoPlaybackException {
    FormatHolder formatHolder = getFormatHolder();
    noDataBuffer.clear();
    int result = readSource(formatHolder, noDataBuffer, readFlags | SampleStream.FLAG_OMIT_SAMPLE_DATA);
    if (result == C.RESULT_FORMAT_READ) {
      onInputFormatChanged(formatHolder);
      return true;
    } else if (result == C.RESULT_BUFFER_READ && noDataBuffer.isEndOfStream()) {
      inputStreamEnded = true;
      processEndOfStream();
    }
    return false;
  }

  /**
   * A new input format: a codec that cannot take it is released and another is set up. Returns
   * the reuse evaluation, or null when there was no codec.
   */
  protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
    Format newFormat = Objects.requireNonNull(formatHolder.format);
    Format oldFormat = inputFormat;
    inputFormat = newFormat;
    if (codec == null) {
      maybeInitCodec();
      return null;
    }
    int discardReasons = 0;
    if (!Objects.equals(oldFormat.sampleMimeType, newFormat.sampleMimeType)) {
      discardReasons |= DecoderReuseEvaluation.DISCARD_REASON_MIME_TYPE_CHANGED;
    }
    if (!oldFormat.initializationDataEquals(newFormat)) {
      discardReasons |= DecoderReuseEvaluation.DISCARD_REASON_INITIALIZATION_DATA_CHANGED;
    }
    if (oldFormat.width != newFormat.width || oldFormat.height != newFormat.height) {
      discardReasons |= DecoderReuseEvaluation.DISCARD_REASON_VIDEO_RESOLUTION_CHANGED;
    }
    if (oldFormat.sampleRate != newFormat.sampleRate) {
      discardReasons |= DecoderReuseEvaluation.DISCARD_REASON_AUDIO_SAMPLE_RATE_CHANGED;
    }
    if (oldFormat.channelCount != newFormat.channelCount) {
      discardReasons |= DecoderReuseEvaluation.DISCARD_REASON_AUDIO_CHANNEL_COUNT_CHANGED;
    }
    String decoderName = codecInfo.name;
    int result;
    if (discardReasons == 0) {
      result = DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION;
      codecInputFormat = newFormat;
    } else {
      result = DecoderReuseEvaluation.REUSE_RESULT_NO;
      releaseCodec();
      maybeInitCodec();
    }
    return new DecoderReuseEvaluation(decoderName, oldFormat, newFormat, result, discardReasons);
  }

  private void maybeInitCodec() throws ExoPlaybackException {
    if (codec != null || inputFormat == null) return;
    Format format = inputFormat;
    List<MediaCodecInfo> decoderInfos;
    try {
      decoderInfos = getDecoderInfos(format);
    } catch (MediaCodecUtil.DecoderQueryException e) {
      throw createRendererException(e, format, PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED);
    }
    if (decoderInfos.isEmpty()) {
      DecoderInitializationException error = new DecoderInitializationException(format, null, null);
      onCodecError(error);
      throw createRendererException(error, format, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
    }
    for (int i = 0; i < decoderInfos.size(); i++) {
      MediaCodecInfo info = decoderInfos.get(i);
      try {
        initCodec(info, format);
        return;
      } catch (Exception e) {
        onCodecError(e);
        if (!enableDecoderFallback || i == decoderInfos.size() - 1) {
          throw createRendererException(new DecoderInitializationException(format, e, info), format,
              PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
        }
      }
    }
  }

  private void initCodec(MediaCodecInfo info, Format format) throws Exception {
    long startMs = SystemClock.elapsedRealtime();
    MediaCodecAdapter.Configuration configuration = getMediaCodecConfiguration(info, format, null, Format.NO_VALUE);
    MediaCodecAdapter adapter = codecAdapterFactory.createAdapter(configuration);
    long initializedMs = SystemClock.elapsedRealtime();
    codec = adapter;
    codecInfo = info;
    codecInputFormat = format;
    resetCodecState();
    decoderCounters.decoderInitCount++;
    onCodecInitialized(info.name, configuration, initializedMs, initializedMs - startMs);
  }

  private boolean feedInputBuffer() throws ExoPlaybackException {
    if (codec == null || codecReceivedEos || inputStreamEnded) return false;
    if (inputIndex == C.INDEX_UNSET) {
      inputIndex = codec.dequeueInputBufferIndex();
      if (inputIndex < 0) {
        inputIndex = C.INDEX_UNSET;
        return false;
      }
    }
    FormatHolder formatHolder = getFormatHolder();
    buffer.clear();
    int result = readSource(formatHolder, buffer, 0);
    if (result == C.RESULT_NOTHING_READ) return false;
    if (result == C.RESULT_FORMAT_READ) {
      onInputFormatChanged(formatHolder);
      return true;
    }
    if (buffer.isEndOfStream()) {
      inputStreamEnded = true;
      codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      inputIndex = C.INDEX_UNSET;
      codecReceivedEos = true;
      return false;
    }
    buffer.flip();
    onQueueInputBuffer(buffer);
    ByteBuffer codecInput = codec.getInputBuffer(inputIndex);
    codecInput.clear();
    int size = buffer.data == null ? 0 : buffer.data.remaining();
    if (size > codecInput.capacity()) {
      throw createRendererException(new IllegalStateException("Sample of " + size + " bytes exceeds the codec input buffer"),
          inputFormat, PlaybackException.ERROR_CODE_DECODING_FAILED);
    }
    if (size > 0) codecInput.put(buffer.data);
    int flags = buffer.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
    codec.queueInputBuffer(inputIndex, 0, size, buffer.timeUs, flags);
    inputIndex = C.INDEX_UNSET;
    decoderCounters.queuedInputBufferCount++;
    return true;
  }

  private boolean drainOutputBuffer(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    if (outputIndex == C.INDEX_UNSET) {
      int index = codec.dequeueOutputBufferIndex(outputBufferInfo);
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        codecOutputMediaFormat = codec.getOutputFormat();
        onOutputFormatChanged(codecInputFormat, codecOutputMediaFormat);
        return true;
      }
      if (index < 0) return false;
      if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        codec.releaseOutputBuffer(index, false);
        processEndOfStream();
        return false;
      }
      outputIndex = index;
      outputBuffer = codec.getOutputBuffer(index);
      isDecodeOnlyOutputBuffer = outputBufferInfo.presentationTimeUs < getLastResetPositionUs();
    }
    boolean processed = processOutputBuffer(positionUs, elapsedRealtimeUs, codec, outputBuffer, outputIndex,
        outputBufferInfo.flags, 1, outputBufferInfo.presentationTimeUs, isDecodeOnlyOutputBuffer, false,
        codecInputFormat);
    if (!processed) return false;
    outputIndex = C.INDEX_UNSET;
    outputBuffer = null;
    return !outputStreamEnded;
  }

  private void processEndOfStream() throws ExoPlaybackException {
    outputStreamEnded = true;
    renderToEndOfStream();
  }

  /**
   * Flushes the codec, or releases it when it has already received the end of the stream.
   * Returns true when it was released.
   */
  protected boolean flushOrReleaseCodec() {
    if (codec == null) return false;
    if (codecReceivedEos) {
      releaseCodec();
      return true;
    }
    codec.flush();
    resetCodecState();
    return false;
  }

  protected void releaseCodec() {
    if (codec == null) return;
    MediaCodecAdapter released = codec;
    String name = codecInfo.name;
    codec = null;
    codecInfo = null;
    codecInputFormat = null;
    codecOutputMediaFormat = null;
    resetCodecState();
    released.release();
    decoderCounters.decoderReleaseCount++;
    onCodecReleased(name);
  }

  private void resetCodecState() {
    inputIndex = C.INDEX_UNSET;
    outputIndex = C.INDEX_UNSET;
    outputBuffer = null;
    codecReceivedEos = false;
  }
}
