/*
 * Decorates a sample stream: every call goes to the child stream. In readData it also reports
 * format changes and fully read samples of one track kind to the tap, with the owner token. The
 * last read format is kept and attached to each sample report.
 */
package com.renrelix.native_video_player;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.SampleStream;

import java.io.IOException;

@UnstableApi
final class RecordingStream implements SampleStream {
  private final SampleStream child; private final int kind; private final PlaybackRecordingTap tap; private final Object owner; private Format format;
  public RecordingStream(SampleStream child, int kind, PlaybackRecordingTap tap, Object owner) { this.child = child; this.kind = kind; this.tap = tap; this.owner = owner; }
  @Override public boolean isReady() { return child.isReady(); }
  @Override public void maybeThrowError() throws IOException { child.maybeThrowError(); }
  @Override public int skipData(long p) { return child.skipData(p); }
  @Override public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int flags) {
    // The buffer's position before the read marks where this sample's bytes begin and is passed to
    // the tap as start; a buffer with no data array counts as 0.
    int start = buffer.data == null ? 0 : buffer.data.position(); int result = child.readData(formatHolder, buffer, flags);
    if (result == C.RESULT_FORMAT_READ) {
      format = formatHolder.format;
      // The last argument is true when the read came with a DRM session.
      if (format != null) tap.format(owner, kind, format, formatHolder.drmSession != null);
    } else if (result == C.RESULT_BUFFER_READ && !buffer.isEndOfStream() && (flags & (FLAG_PEEK | FLAG_OMIT_SAMPLE_DATA)) == 0) {
      // format is null if a sample arrives before any format has been read through this wrapper.
      tap.sample(owner, kind, format, buffer, start);
    }
    return result;
  }
  public final SampleStream getChild() { return child; }
  public final int getKind() { return kind; }
  public final Object getOwner() { return owner; }
  public final PlaybackRecordingTap getTap() { return tap; }
}
