/*
 * Stand-in for androidx.media3.exoplayer.Renderer (Media3): plays the samples of one selected
 * track. The player enables it with a SampleStream, starts and stops it with playback, and calls
 * render on its looper with the current position; messages set outputs and options.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.source.SampleStream;
import java.io.IOException;

public interface Renderer {
  int STATE_DISABLED = 0;
  int STATE_ENABLED = 1;
  int STATE_STARTED = 2;

  // Message types for handleMessage, with Media3's values.
  int MSG_SET_VIDEO_OUTPUT = 1;
  int MSG_SET_VOLUME = 2;
  int MSG_SET_AUDIO_ATTRIBUTES = 3;
  int MSG_SET_SCALING_MODE = 4;
  int MSG_SET_CHANGE_FRAME_RATE_STRATEGY = 5;
  int MSG_SET_VIDEO_FRAME_METADATA_LISTENER = 7;
  int MSG_SET_SKIP_SILENCE_ENABLED = 9;
  int MSG_SET_AUDIO_SESSION_ID = 10;
  int MSG_SET_VIDEO_EFFECTS = 13;

  String getName();

  int getTrackType();

  RendererCapabilities getCapabilities();

  /** Gives the renderer its index among the player's renderers. */
  void init(int index);

  int getState();

  void enable(Format[] formats, SampleStream stream, long positionUs, boolean joining) throws ExoPlaybackException;

  void start() throws ExoPlaybackException;

  void maybeThrowStreamError() throws IOException;

  /** Playback jumped to positionUs (a seek): pending data is dropped. */
  void resetPosition(long positionUs) throws ExoPlaybackException;

  void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

  boolean isReady();

  boolean isEnded();

  void stop();

  void disable();

  void reset();

  void release();

  void handleMessage(int messageType, Object message) throws ExoPlaybackException;
}
