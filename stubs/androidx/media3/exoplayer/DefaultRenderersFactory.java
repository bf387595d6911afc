/*
 * Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory (Media3): builds the video
 * renderers, the audio sink and the audio renderers, in that order, through overridable build
 * methods, with the settings given to its setters. Text, metadata and camera-motion renderers and
 * extension renderers are not built here.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
  public static final long DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS = 5000;
  public static final int EXTENSION_RENDERER_MODE_OFF = 0;
  public static final int MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

  private final Context context;
  private final DefaultMediaCodecAdapterFactory codecAdapterFactory;
  /**
   * This stub has no setter for the mode and its build methods ignore it, so no extension
   * renderers are added, as in Media3 with the mode off.
   */
  private int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;
  private long allowedVideoJoiningTimeMs = DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS;
  private boolean enableDecoderFallback;
  private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;
  private boolean enableFloatOutput;
  private boolean enableAudioTrackPlaybackParams;

  public DefaultRenderersFactory(Context context) {
    this.context = context;
    this.codecAdapterFactory = new DefaultMediaCodecAdapterFactory(context);
  }

  public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
    this.enableDecoderFallback = enableDecoderFallback;
    return this;
  }

  public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
    this.mediaCodecSelector = mediaCodecSelector;
    return this;
  }

  public DefaultRenderersFactory setEnableAudioFloatOutput(boolean enableFloatOutput) {
    this.enableFloatOutput = enableFloatOutput;
    return this;
  }

  public DefaultRenderersFactory setEnableAudioTrackPlaybackParams(boolean enableAudioTrackPlaybackParams) {
    this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
    return this;
  }

  public DefaultRenderersFactory setAllowedVideoJoiningTimeMs(long allowedVideoJoiningTimeMs) {
    this.allowedVideoJoiningTimeMs = allowedVideoJoiningTimeMs;
    return this;
  }

  @Override
  public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
      AudioRendererEventListener audioRendererEventListener) {
    ArrayList<Renderer> renderers = new ArrayList<>();
    buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, eventHandler,
        videoRendererEventListener, allowedVideoJoiningTimeMs, renderers);
    AudioSink audioSink = buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
    if (audioSink != null) {
      buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, audioSink,
          eventHandler, audioRendererEventListener, renderers);
    }
    return renderers.toArray(new Renderer[0]);
  }

  protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
      long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
    out.add(new MediaCodecVideoRenderer(context, getCodecAdapterFactory(), mediaCodecSelector,
        allowedVideoJoiningTimeMs, enableDecoderFallback, eventHandler, eventListener,
        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
  }

  protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener,
      ArrayList<Renderer> out) {
    out.add(new MediaCodecAudioRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, enableDecoderFallback,
        eventHandler, eventListener, audioSink));
  }

  /** The sink for the audio renderers, or null to build no audio renderers. */
  protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
    return new DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .build();
  }

  protected MediaCodecAdapter.Factory getCodecAdapterFactory() {
    return codecAdapterFactory;
  }
}
