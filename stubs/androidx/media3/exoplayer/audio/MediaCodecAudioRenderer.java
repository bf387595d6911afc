/*
 * Stand-in for androidx.media3.exoplayer.audio.MediaCodecAudioRenderer (Media3): decodes audio
 * through a MediaCodecAdapter and hands the decoded PCM to the AudioSink, which paces it. The
 * sink's events (AudioTrack set up and released, underruns, errors) are reported as this
 * renderer's events.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.nio.ByteBuffer;
import java.util.Objects;

public class MediaCodecAudioRenderer extends MediaCodecRenderer {
  private static final String TAG = "MediaCodecAudioRenderer";

  private final AudioRendererEventListener.EventDispatcher eventDispatcher;
  private final AudioSink audioSink;

  public MediaCodecAudioRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
      MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler,
      AudioRendererEventListener eventListener, AudioSink audioSink) {
    super(C.TRACK_TYPE_AUDIO, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback);
    this.audioSink = audioSink;
    this.eventDispatcher = new AudioRendererEventListener.EventDispatcher(eventHandler, eventListener);
    audioSink.setListener(new AudioSink.Listener() {
      @Override
      public void onUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        eventDispatcher.underrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
      }

      @Override
      public void onAudioSinkError(Exception audioSinkError) {
        eventDispatcher.audioSinkError(audioSinkError);
      }

      @Override
      public void onAudioTrackInitialized(AudioSink.AudioTrackConfig audioTrackConfig) {
        eventDispatcher.audioTrackInitialized(audioTrackConfig);
      }

      @Override
      public void onAudioTrackReleased(AudioSink.AudioTrackConfig audioTrackConfig) {
        eventDispatcher.audioTrackReleased(audioTrackConfig);
      }
    });
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  protected MediaCodecAdapter.Configuration getMediaCodecConfiguration(MediaCodecInfo codecInfo, Format format,
      MediaCrypto crypto, float codecOperatingRate) {
    MediaFormat mediaFormat = withCodecData(
        MediaFormat.createAudioFormat(codecInfo.codecMimeType, format.sampleRate, format.channelCount), format);
    return MediaCodecAdapter.Configuration.createForAudioDecoding(codecInfo, mediaFormat, format, crypto);
  }

  @Override
  protected void onEnabled(boolean joining) throws ExoPlaybackException {
    // Media3 also turns tunneling on or off in the sink here, following the renderer
    // configuration, and passes the player id; this stub does neither.
    super.onEnabled(joining);
    eventDispatcher.enabled(decoderCounters);
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    super.onPositionReset(positionUs, joining);
    audioSink.flush();
  }

  @Override
  protected void onStarted() {
    audioSink.play();
  }

  @Override
  protected void onStopped() {
    audioSink.pause();
  }

  @Override
  protected void onDisabled() {
    audioSink.flush();
    super.onDisabled();
    eventDispatcher.disabled(decoderCounters);
  }

  @Override
  protected void onReset() {
    super.onReset();
    audioSink.reset();
  }

  @Override
  protected void onRelease() {
    audioSink.release();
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
    eventDispatcher.audioCodecError(codecError);
  }

  @Override
  protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
    DecoderReuseEvaluation evaluation = super.onInputFormatChanged(formatHolder);
    eventDispatcher.inputFormatChanged(Objects.requireNonNull(formatHolder.format), evaluation);
    return evaluation;
  }

  /** The codec's PCM output format goes to the sink. */
  @Override
  protected void onOutputFormatChanged(Format format, MediaFormat mediaFormat) throws ExoPlaybackException {
    int encoding = mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
        ? mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) : C.ENCODING_PCM_16BIT;
    // Media3 also copies the input's encoder delay and padding into this format so that the sink
    // trims them for gapless playback; this stub copies only the language, so no trimming is done.
    Format pcmFormat = new Format.Builder()
        .setSampleMimeType(MimeTypes.AUDIO_RAW)
        .setPcmEncoding(encoding)
        .setChannelCount(mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        .setSampleRate(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        .setLanguage(format.language)
        .build();
    try {
      audioSink.configure(pcmFormat, 0, null);
    } catch (AudioSink.ConfigurationException e) {
      throw createRendererException(e, e.format, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED);
    }
  }

  @Override
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec,
      ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
      boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format) throws ExoPlaybackException {
    if (isDecodeOnlyBuffer) {
      codec.releaseOutputBuffer(bufferIndex, false);
      synchronized (decoderCounters) {
        decoderCounters.skippedOutputBufferCount += sampleCount;
      }
      audioSink.handleDiscontinuity();
      return true;
    }
    boolean fullyConsumed;
    try {
      fullyConsumed = audioSink.handleBuffer(buffer, bufferPresentationTimeUs, sampleCount);
    } catch (AudioSink.InitializationException e) {
      throw createRendererException(e, e.format, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED);
    } catch (AudioSink.WriteException e) {
      throw createRendererException(e, format, PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED);
    }
    if (!fullyConsumed) return false;
    codec.releaseOutputBuffer(bufferIndex, false);
    synchronized (decoderCounters) {
      decoderCounters.renderedOutputBufferCount += sampleCount;
    }
    return true;
  }

  @Override
  protected void renderToEndOfStream() throws ExoPlaybackException {
    try {
      audioSink.playToEndOfStream();
    } catch (AudioSink.WriteException e) {
      throw createRendererException(e, e.format, PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED);
    }
  }

  @Override
  public boolean isEnded() {
    return super.isEnded() && audioSink.isEnded();
  }

  @Override
  public boolean isReady() {
    return audioSink.hasPendingData() || super.isReady();
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    switch (messageType) {
      case MSG_SET_VOLUME:
        audioSink.setVolume((Float) message);
        break;
      case MSG_SET_AUDIO_ATTRIBUTES:
        audioSink.setAudioAttributes((AudioAttributes) message);
        break;
      case MSG_SET_SKIP_SILENCE_ENABLED:
        audioSink.setSkipSilenceEnabled((Boolean) message);
        break;
      case MSG_SET_AUDIO_SESSION_ID:
        audioSink.setAudioSessionId((Integer) message);
        break;
      // Media3 hands other messages on to the base renderer's handleMessage; this stub ignores
      // them.
      default:
        break;
    }
  }
}
