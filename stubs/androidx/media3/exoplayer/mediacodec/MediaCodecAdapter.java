/*
 * Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecAdapter (Media3): the codec a
 * MediaCodecRenderer decodes with, in the buffer-index style of android.media.MediaCodec.
 */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import androidx.media3.common.Format;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface MediaCodecAdapter {
  /** Everything a codec is configured with. */
  final class Configuration {
    public final MediaCodecInfo codecInfo;
    public final MediaFormat mediaFormat;
    public final Format format;
    public final Surface surface;
    public final MediaCrypto crypto;
    public final int flags;

    private Configuration(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format, Surface surface,
        MediaCrypto crypto, int flags) {
      this.codecInfo = codecInfo;
      this.mediaFormat = mediaFormat;
      this.format = format;
      this.surface = surface;
      this.crypto = crypto;
      this.flags = flags;
    }

    public static Configuration createForAudioDecoding(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format,
        MediaCrypto crypto) {
      return new Configuration(codecInfo, mediaFormat, format, null, crypto, 0);
    }

    public static Configuration createForVideoDecoding(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format,
        Surface surface, MediaCrypto crypto) {
      return new Configuration(codecInfo, mediaFormat, format, surface, crypto, 0);
    }
  }

  /** Creates configured codecs. */
  interface Factory {
    MediaCodecAdapter createAdapter(Configuration configuration) throws IOException;
  }

  /** Index of a free input buffer, or MediaCodec.INFO_TRY_AGAIN_LATER. */
  int dequeueInputBufferIndex();

  /**
   * Index of the next output buffer (its details go into bufferInfo), or
   * MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, or MediaCodec.INFO_TRY_AGAIN_LATER.
   */
  int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo);

  MediaFormat getOutputFormat();

  ByteBuffer getInputBuffer(int index);

  ByteBuffer getOutputBuffer(int index);

  void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

  void releaseOutputBuffer(int index, boolean render);

  void releaseOutputBuffer(int index, long renderTimeStampNs);

  void flush();

  void release();

  void setOutputSurface(Surface surface);

  void setVideoScalingMode(int scalingMode);
}
