/*
 * Stand-in for androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory (Media3):
 * Media3 opens an android.media.MediaCodec here. No platform codec can decode in this environment,
 * so this factory gives a PassthroughMediaCodecAdapter, which turns each access unit into an
 * output buffer without decoding it.
 */
package androidx.media3.exoplayer.mediacodec;

import android.content.Context;

public final class DefaultMediaCodecAdapterFactory implements MediaCodecAdapter.Factory {
  public DefaultMediaCodecAdapterFactory() {}

  public DefaultMediaCodecAdapterFactory(Context context) {}

  @Override
  public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) {
    return new PassthroughMediaCodecAdapter(configuration);
  }
}
