/*
 * Stand-in for androidx.media3.exoplayer.BaseRenderer (Media3): the state handling shared by
 * renderers, reading from the enabled SampleStream, and renderer error creation. Subclasses react
 * through the on* hooks.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.source.SampleStream;
import java.io.IOException;

public abstract class BaseRenderer implements Renderer, RendererCapabilities {
  private final int trackType;
  private final FormatHolder formatHolder = new FormatHolder();
  private int index;
  private int state;
  private SampleStream stream;
  private long lastResetPositionUs;
  private long readingPositionUs = C.TIME_END_OF_SOURCE;

  public BaseRenderer(int trackType) {
    this.trackType = trackType;
  }

  @Override
  public final int getTrackType() {
    return trackType;
  }

  @Override
  public final RendererCapabilities getCapabilities() {
    return this;
  }

  @Override
  public final void init(int index) {
    this.index = index;
  }

  @Override
  public final int getState() {
    return state;
  }

  @Override
  public final void enable(Format[] formats, SampleStream stream, long positionUs, boolean joining)
      throws ExoPlaybackException {
    state = STATE_ENABLED;
    this.stream = stream;
    onEnabled(joining);
    readingPositionUs = positionUs;
    lastResetPositionUs = positionUs;
    onPositionReset(positionUs, joining);
  }

  @Override
  public final void start() throws ExoPlaybackException {
    if (state != STATE_ENABLED) return;
    state = STATE_STARTED;
    onStarted();
  }

  /** Whether the stream has been read to its end. */
  protected final boolean hasReadStreamToEnd() {
    return readingPositionUs == C.TIME_END_OF_SOURCE;
  }

  @Override
  public final void maybeThrowStreamError() throws IOException {
    if (stream != null) stream.maybeThrowError();
  }

  @Override
  public final void resetPosition(long positionUs) throws ExoPlaybackException {
    readingPositionUs = positionUs;
    lastResetPositionUs = positionUs;
    onPositionReset(positionUs, false);
  }

  @Override
  public final void stop() {
    if (state != STATE_STARTED) return;
    state = STATE_ENABLED;
    onStopped();
  }

  @Override
  public final void disable() {
    if (state == STATE_DISABLED) return;
    if (state == STATE_STARTED) stop();
    state = STATE_DISABLED;
    stream = null;
    onDisabled();
  }

  @Override
  public final void reset() {
    onReset();
  }

  @Override
  public final void release() {
    onRelease();
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {}

  protected void onEnabled(boolean joining) throws ExoPlaybackException {}

  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {}

  protected void onStarted() throws ExoPlaybackException {}

  protected void onStopped() {}

  protected void onDisabled() {}

  protected void onReset() {}

  protected void onRelease() {}

  /** Position of the last enable or reset; samples before it are only decoded, not shown. */
  protected final long getLastResetPositionUs() {
    return lastResetPositionUs;
  }

  protected final FormatHolder getFormatHolder() {
    formatHolder.clear();
    return formatHolder;
  }

  /** Whether the stream has something to read (or has been read to its end). */
  protected final boolean isSourceReady() {
    return hasReadStreamToEnd() || (stream != null && stream.isReady());
  }

  /** Reads from the stream; the end of the stream is remembered. */
  protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
    int result = stream.readData(formatHolder, buffer, readFlags);
    if (result == C.RESULT_BUFFER_READ) {
      if (buffer.isEndOfStream()) {
        readingPositionUs = C.TIME_END_OF_SOURCE;
      } else if (readingPositionUs != C.TIME_END_OF_SOURCE) {
        readingPositionUs = Math.max(readingPositionUs, buffer.timeUs);
      }
    }
    return result;
  }

  protected final int skipSource(long positionUs) {
    return stream.skipData(positionUs);
  }

  /** A renderer error for this renderer, with format's support in the message. */
  protected final ExoPlaybackException createRendererException(Throwable cause, Format format, int errorCode) {
    int formatSupport = C.FORMAT_HANDLED;
    if (format != null) {
      try {
        formatSupport = supportsFormat(format) & FORMAT_SUPPORT_MASK;
      } catch (ExoPlaybackException e) {
        // The support stays unknown.
      }
    }
    return ExoPlaybackException.createForRenderer(cause, getName(), index, format, formatSupport, false, errorCode);
  }
}
