/*
 * Stand-in for androidx.media3.exoplayer.video.MediaCodecVideoRenderer (Media3): decodes video
 * through a MediaCodecAdapter and releases each frame to the video output when its time comes:
 * a frame more than 30 ms late is dropped, one due within 30 ms is rendered, an earlier one waits.
 * The first frame after enabling, a seek or an output change is rendered at once, even before
 * playback starts, and reported through onRenderedFirstFrame. Every rendered frame goes to the
 * VideoFrameMetadataListener first. With video effects set, the frame goes through their shader
 * programs (built on the first frame) and is reported as raw video of the programs' output size.
 * There is no compositor here: with an output set a frame counts as shown; without one, frames
 * are skipped once due. A Surface output is told the content's frame rate unless the frame rate
 * strategy is OFF.
 */
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MediaCodecVideoRenderer extends MediaCodecRenderer {
  private static final String TAG = "MediaCodecVideoRenderer";
  private static final long LATE_THRESHOLD_US = -30_000;
  private static final long EARLY_THRESHOLD_US = 30_000;

  private final Context context;
  private final VideoRendererEventListener.EventDispatcher eventDispatcher;
  private final int maxDroppedFramesToNotify;
  private Object output;
  private VideoFrameMetadataListener frameMetadataListener;
  private List<Effect> videoEffects = Collections.emptyList();
  private VideoEffectsChain effectsChain;
  private int scalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
  private int changeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS;
  private float surfaceFrameRate;
  private boolean renderedFirstFrameAfterReset;
  private VideoSize reportedVideoSize;
  private int droppedFrames;
  private long droppedFrameAccumulationStartTimeMs;

  public MediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
      MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, boolean enableDecoderFallback,
      Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
    // allowedJoiningTimeMs is ignored in this stub. Media3 uses it to keep a joining renderer
    // ready for up to that long.
    super(C.TRACK_TYPE_VIDEO, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback);
    this.context = context.getApplicationContext();
    this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
    this.eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  protected MediaCodecAdapter.Configuration getMediaCodecConfiguration(MediaCodecInfo codecInfo, Format format,
      MediaCrypto crypto, float codecOperatingRate) {
    MediaFormat mediaFormat = withCodecData(
        MediaFormat.createVideoFormat(codecInfo.codecMimeType, format.width, format.height), format);
    if (format.frameRate > 0) mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, format.frameRate);
    Surface surface = output instanceof Surface ? (Surface) output : null;
    return MediaCodecAdapter.Configuration.createForVideoDecoding(codecInfo, mediaFormat, format, surface, crypto);
  }

  @Override
  protected void onEnabled(boolean joining) throws ExoPlaybackException {
    super.onEnabled(joining);
    eventDispatcher.enabled(decoderCounters);
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    super.onPositionReset(positionUs, joining);
    renderedFirstFrameAfterReset = false;
    if (effectsChain != null) effectsChain.flush();
  }

  @Override
  protected void onStarted() {
    droppedFrames = 0;
    droppedFrameAccumulationStartTimeMs = SystemClock.elapsedRealtime();
  }

  @Override
  protected void onStopped() {
    maybeNotifyDroppedFrames();
  }

  @Override
  protected void onDisabled() {
    reportedVideoSize = null;
    renderedFirstFrameAfterReset = false;
    releaseEffectsChain();
    super.onDisabled();
    eventDispatcher.disabled(decoderCounters);
  }

  @Override
  protected void onReset() {
    super.onReset();
    releaseEffectsChain();
  }

  @Override
  protected void onCodecInitialized(String name, MediaCodecAdapter.Configuration configuration,
      long initializedTimestampMs, long initializationDurationMs) {
    eventDispatcher.decoderInitialized(name, initializedTimestampMs, initializationDurationMs);
  }

  @Override
  protected void onCodecReleased(String name) {
    eventDispatcher.decoderReleased(name);
  }

  @Override
  protected void onCodecError(Exception codecError) {
    eventDispatcher.videoCodecError(codecError);
  }

  @Override
  protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
    DecoderReuseEvaluation evaluation = super.onInputFormatChanged(formatHolder);
    eventDispatcher.inputFormatChanged(Objects.requireNonNull(formatHolder.format), evaluation);
    return evaluation;
  }

  @Override
  public boolean isReady() {
    return super.isReady() && (renderedFirstFrameAfterReset || output == null || getCodec() == null);
  }

  @Override
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec,
      ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
      boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format) throws ExoPlaybackException {
    long earlyUs = bufferPresentationTimeUs - positionUs;
    if (isDecodeOnlyBuffer && !isLastBuffer) {
      skipOutputBuffer(codec, bufferIndex);
      return true;
    }
    if (output == null) {
      if (earlyUs < EARLY_THRESHOLD_US) {
        skipOutputBuffer(codec, bufferIndex);
        return true;
      }
      return false;
    }
    if (!renderedFirstFrameAfterReset) {
      renderOutputBuffer(codec, bufferIndex, bufferPresentationTimeUs, format);
      return true;
    }
    if (getState() != STATE_STARTED) return false;
    // This stub only drops the one late frame. Media3 can also skip ahead to the next keyframe
    // when a frame is very late.
    if (earlyUs < LATE_THRESHOLD_US) {
      dropOutputBuffer(codec, bufferIndex);
      return true;
    }
    // The early window here is a flat 30 ms. Media3 uses a wider window and first adjusts each
    // frame's release time to the display's vsync.
    if (earlyUs < EARLY_THRESHOLD_US) {
      renderOutputBuffer(codec, bufferIndex, bufferPresentationTimeUs, format);
      return true;
    }
    return false;
  }

  private void renderOutputBuffer(MediaCodecAdapter codec, int index, long presentationTimeUs, Format format)
      throws ExoPlaybackException {
    Format outputFormat = format;
    if (!videoEffects.isEmpty()) {
      int[] size;
      try {
        if (effectsChain == null) {
          try {
            effectsChain = new VideoEffectsChain(context, videoEffects, ColorInfo.isTransferHdr(format.colorInfo));
          } catch (VideoFrameProcessingException e) {
            throw createRendererException(e, format, PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED);
          }
        }
        size = effectsChain.process(format.width, format.height, presentationTimeUs);
      } catch (VideoFrameProcessingException e) {
        throw createRendererException(e, format, PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED);
      }
      if (size == null) {
        skipOutputBuffer(codec, index);
        return;
      }
      outputFormat = new Format.Builder()
          .setSampleMimeType(MimeTypes.VIDEO_RAW)
          .setWidth(size[0])
          .setHeight(size[1])
          .setFrameRate(format.frameRate)
          .setColorInfo(format.colorInfo)
          .build();
    }
    maybeUpdateSurfaceFrameRate(format.frameRate);
    // The frame is released at once with the current time. Media3 passes the codec a future
    // release time computed from how early the frame is, so it shows when due.
    long releaseTimeNs = System.nanoTime();
    if (frameMetadataListener != null) {
      frameMetadataListener.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, outputFormat,
          getCodecOutputMediaFormat());
    }
    codec.releaseOutputBuffer(index, releaseTimeNs);
    synchronized (decoderCounters) {
      decoderCounters.renderedOutputBufferCount++;
    }
    // Only width and height are reported here. Media3's VideoSize also carries the pixel aspect
    // ratio from the format.
    VideoSize size = new VideoSize(Math.max(outputFormat.width, 0), Math.max(outputFormat.height, 0));
    if (!size.equals(reportedVideoSize)) {
      reportedVideoSize = size;
      eventDispatcher.videoSizeChanged(size);
    }
    if (!renderedFirstFrameAfterReset) {
      renderedFirstFrameAfterReset = true;
      eventDispatcher.renderedFirstFrame(output);
    }
  }

  /** Tells a Surface output the content's frame rate, unless the strategy is OFF (API 30+). */
  private void maybeUpdateSurfaceFrameRate(float frameRate) {
    if (!(output instanceof Surface) || Build.VERSION.SDK_INT < 30 || frameRate <= 0
        || changeFrameRateStrategy == C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF || frameRate == surfaceFrameRate) {
      return;
    }
    surfaceFrameRate = frameRate;
    try {
      ((Surface) output).setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, changeFrameRateStrategy);
    } catch (IllegalStateException e) {
      // The surface is gone; the next output sets its own rate.
    }
  }

  private void skipOutputBuffer(MediaCodecAdapter codec, int index) {
    codec.releaseOutputBuffer(index, false);
    synchronized (decoderCounters) {
      decoderCounters.skippedOutputBufferCount++;
    }
  }

  private void dropOutputBuffer(MediaCodecAdapter codec, int index) {
    codec.releaseOutputBuffer(index, false);
    synchronized (decoderCounters) {
      decoderCounters.droppedBufferCount++;
    }
    droppedFrames++;
    if (maxDroppedFramesToNotify > 0 && droppedFrames >= maxDroppedFramesToNotify) maybeNotifyDroppedFrames();
  }

  private void maybeNotifyDroppedFrames() {
    if (droppedFrames > 0) {
      long now = SystemClock.elapsedRealtime();
      eventDispatcher.droppedFrames(droppedFrames, now - droppedFrameAccumulationStartTimeMs);
      droppedFrames = 0;
      droppedFrameAccumulationStartTimeMs = now;
    }
  }

  private void releaseEffectsChain() {
    if (effectsChain != null) {
      effectsChain.release();
      effectsChain = null;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    switch (messageType) {
      case MSG_SET_VIDEO_OUTPUT:
        if (!Objects.equals(output, message)) {
          output = message;
          renderedFirstFrameAfterReset = false;
          surfaceFrameRate = 0;
          MediaCodecAdapter codec = getCodec();
          if (codec != null) codec.setOutputSurface(message instanceof Surface ? (Surface) message : null);
        }
        break;
      case MSG_SET_CHANGE_FRAME_RATE_STRATEGY:
        changeFrameRateStrategy = (Integer) message;
        break;
      case MSG_SET_VIDEO_FRAME_METADATA_LISTENER:
        frameMetadataListener = (VideoFrameMetadataListener) message;
        break;
      case MSG_SET_SCALING_MODE:
        scalingMode = (Integer) message;
        MediaCodecAdapter codec = getCodec();
        if (codec != null) codec.setVideoScalingMode(scalingMode);
        break;
      case MSG_SET_VIDEO_EFFECTS:
        releaseEffectsChain();
        videoEffects = new ArrayList<>((List<Effect>) message);
        break;
      default:
        break;
    }
  }
}
