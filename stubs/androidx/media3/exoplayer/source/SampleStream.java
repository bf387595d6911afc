/*
 * Stand-in for androidx.media3.exoplayer.source.SampleStream (Media3): the samples of one selected
 * track, read by a renderer.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import java.io.IOException;

public interface SampleStream {
  /** Read the sample without removing it from the stream. */
  int FLAG_PEEK = 1;
  /** Read the format even if it was read before. */
  int FLAG_REQUIRE_FORMAT = 1 << 1;
  /** Read the sample's time and flags but not its bytes. */
  int FLAG_OMIT_SAMPLE_DATA = 1 << 2;

  /** Whether a read would give something: a sample, a format or the end of the stream. */
  boolean isReady();

  void maybeThrowError() throws IOException;

  /**
   * Reads the next format or sample. Returns C.RESULT_FORMAT_READ, C.RESULT_BUFFER_READ or
   * C.RESULT_NOTHING_READ.
   */
  int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags);

  /** Skips samples before positionUs; returns how many were skipped. */
  int skipData(long positionUs);
}
