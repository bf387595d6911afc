/*
 * Builds the TV player's video renderers. When enabled, an FFmpeg software video renderer goes in
 * front of a HybridHdrVideoRenderer. Every MediaCodec the hybrid renderer opens comes from
 * getCodecAdapterFactory. Whether that factory is wrapped is decided once in the constructor, from
 * the panel's HDR support. When it is wrapped, each adapter creation passes through
 * createToneMappedAdapter, which may edit the codec's MediaFormat to ask for SDR output before
 * handing off to the stock factory.
 */
package com.renrelix.native_video_player;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.renrelix.native_video_player.logic.HdrToneMap;
import com.renrelix.native_video_player.logic.HybridHdrScope;

import java.io.IOException;
import java.util.ArrayList;

/**
 * TV renderer factory: optionally adds the experimental FFmpeg video renderer ahead of the
 * hybrid HDR MediaCodec renderer, and asks decoders for SDR output when the panel lacks HDR.
 */
@UnstableApi
class TvVideoRenderersFactory extends DefaultRenderersFactory {
    private final Context appContext;
    private final boolean installFfmpegVideo;
    /**
     * hybridScope, hybridDevice and hybridReport are not read in this class; they are handed
     * unchanged to every HybridHdrVideoRenderer it builds.
     */
    private final HybridHdrScope hybridScope;
    private final String hybridDevice;
    private final kotlin.jvm.functions.Function1 hybridReport;
    private final boolean toneMapHdrToSdr;

    public TvVideoRenderersFactory(Context context, boolean ffmpegVideo,
                                   HybridHdrScope scope, String device,
                                   kotlin.jvm.functions.Function1 report) {
        super(context);
        this.appContext = context;
        this.installFfmpegVideo = ffmpegVideo;
        this.hybridScope = scope;
        this.hybridDevice = device;
        this.hybridReport = report;
        // Evaluated only once, so a change in panel capability after construction is not seen;
        // true means the panel lacks HDR and codec adapters get wrapped.
        this.toneMapHdrToSdr = !NativeVideoViewKt.panelSupportsHdr(context);
    }

    @Override
    public void buildVideoRenderers(Context context, int extensionRendererMode,
                                    MediaCodecSelector mediaCodecSelector,
                                    boolean enableDecoderFallback, Handler eventHandler,
                                    VideoRendererEventListener eventListener,
                                    long allowedVideoJoiningTimeMs,
                                    ArrayList<Renderer> out) {
        // ExoPlayer prefers earlier renderers among equally capable ones, so when FFmpeg is
        // installed it takes precedence over the MediaCodec path for formats it supports.
        if (installFfmpegVideo) {
            out.add(new ExperimentalFfmpegVideoRenderer(
                    allowedVideoJoiningTimeMs, eventHandler, eventListener,
                    MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
        }
        // getCodecAdapterFactory is the overridden method below, so this renderer gets the
        // tone-mapping wrapper whenever toneMapHdrToSdr is true.
        out.add(new HybridHdrVideoRenderer(
                context,
                getCodecAdapterFactory(),
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
                hybridScope,
                hybridDevice,
                hybridReport));
    }

    @Override
    public MediaCodecAdapter.Factory getCodecAdapterFactory() {
        MediaCodecAdapter.Factory base = super.getCodecAdapterFactory();
        // Each call wraps the stock factory in a new instance; on an HDR-capable panel the stock
        // factory is returned untouched.
        return toneMapHdrToSdr ? new ToneMapCodecFactory(base) : base;
    }

    public static MediaCodecAdapter createToneMappedAdapter(
            MediaCodecAdapter.Factory base,
            MediaCodecAdapter.Configuration configuration) throws IOException {
        Format format = configuration.format;
        // A missing colorInfo counts as a non-HDR source, and the null check also avoids
        // dereferencing it; isTransferHdr is true for PQ and HLG transfers.
        boolean hdrSource = format.colorInfo != null
                && ColorInfo.isTransferHdr(format.colorInfo);
        // Request SDR output from the decoder when the tone map policy asks for it.
        if (HdrToneMap.INSTANCE.requestSdr(
                false,
                Build.VERSION.SDK_INT,
                hdrSource)) {
            // This edit must happen before base.createAdapter, because the codec is configured
            // from this MediaFormat.
            configuration.mediaFormat.setInteger(
                    MediaFormat.KEY_COLOR_TRANSFER_REQUEST,
                    MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        }
        // Reached on both branches, so non-HDR sources and declined requests still get an ordinary
        // adapter.
        return base.createAdapter(configuration);
    }
}
