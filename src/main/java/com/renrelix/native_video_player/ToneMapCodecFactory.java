/*
 * Serves two library extension points through a single delegate. Codec adapter creation goes to
 * TvVideoRenderersFactory.createToneMappedAdapter, and audio track sizing goes to
 * computeBufferSize on TunedRenderersFactory. Only the method that matches the delegate's
 * real type can be called; the other throws ClassCastException.
 */
package com.renrelix.native_video_player;

import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

// Wraps either a codec adapter factory or an audio buffer size provider; each method casts the delegate to its own type.
public final class ToneMapCodecFactory implements MediaCodecAdapter.Factory, DefaultAudioSink.AudioTrackBufferSizeProvider {
    public final Object delegate;

    public ToneMapCodecFactory(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException {
        // TvVideoRenderersFactory builds this with the stock codec factory, so every MediaCodec
        // adapter takes this path when tone mapping is on.
        return TvVideoRenderersFactory.createToneMappedAdapter((MediaCodecAdapter.Factory)delegate, configuration);
    }

    @Override
    public int getBufferSizeInBytes(int minBufferSizeInBytes,
                                    int encoding,
                                    int outputMode,
                                    int pcmFrameSize,
                                    int sampleRate,
                                    int bitrate,
                                    double maxAudioTrackPlaybackSpeed) {
        // All seven sizing arguments pass through unchanged along with the delegate, and the
        // returned byte count is whatever that helper computes.
        return TunedRenderersFactory.computeBufferSize(
                (DefaultAudioSink.AudioTrackBufferSizeProvider)delegate,
                minBufferSizeInBytes,
                encoding,
                outputMode,
                pcmFrameSize,
                sampleRate,
                bitrate,
                maxAudioTrackPlaybackSpeed);
    }
}
