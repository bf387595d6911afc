/*
 * Stand-in for androidx.media3.muxer.Muxer (Media3): writes encoded samples of several tracks
 * into a container file.
 */
package androidx.media3.muxer;

import android.media.MediaCodec;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import java.nio.ByteBuffer;

public interface Muxer {
  /** Thrown when the muxer cannot write. */
  final class MuxerException extends Exception {
    public MuxerException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** A track added to the muxer. */
  interface TrackToken {}

  TrackToken addTrack(Format format) throws MuxerException;

  void writeSampleData(TrackToken trackToken, ByteBuffer data, MediaCodec.BufferInfo bufferInfo) throws MuxerException;

  void addMetadataEntry(Metadata.Entry metadataEntry);

  void close() throws MuxerException;
}
