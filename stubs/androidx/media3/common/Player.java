/*
 * Stand-in for androidx.media3.common.Player (Media3): the player interface with the state,
 * reason constants and members that the project uses, and the Listener for its events.
 */
package androidx.media3.common;

import android.os.Looper;
import android.view.SurfaceView;
import androidx.media3.common.text.CueGroup;

public interface Player {
  // Playback states.
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  // Reasons for a play-when-ready change.
  int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
  int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2;
  int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3;

  // Reasons why playback is suppressed while play-when-ready is set.
  int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
  int PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS = 1;

  // Reasons for a timeline change.
  int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
  int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

  /** Events of a player; every method has an empty default. */
  interface Listener {
    default void onTimelineChanged(Timeline timeline, int reason) {}
    default void onTracksChanged(Tracks tracks) {}
    default void onPlaybackStateChanged(int playbackState) {}
    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
    default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}
    default void onIsPlayingChanged(boolean isPlaying) {}
    default void onPlayerError(PlaybackException error) {}
    default void onVideoSizeChanged(VideoSize videoSize) {}
    default void onRenderedFirstFrame() {}
    default void onCues(CueGroup cueGroup) {}
  }

  Looper getApplicationLooper();

  void addListener(Listener listener);

  void removeListener(Listener listener);

  void setMediaItem(MediaItem mediaItem);

  void setMediaItem(MediaItem mediaItem, long startPositionMs);

  void clearMediaItems();

  void prepare();

  int getPlaybackState();

  boolean isPlaying();

  void play();

  void pause();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void seekToDefaultPosition();

  void seekTo(long positionMs);

  PlaybackParameters getPlaybackParameters();

  void stop();

  void release();

  Tracks getCurrentTracks();

  TrackSelectionParameters getTrackSelectionParameters();

  void setTrackSelectionParameters(TrackSelectionParameters parameters);

  /** Duration of the current item in milliseconds, or C.TIME_UNSET. */
  long getDuration();

  long getCurrentPosition();

  long getTotalBufferedDuration();

  AudioAttributes getAudioAttributes();

  void setVolume(float volume);

  float getVolume();

  void clearVideoSurface();

  void setVideoSurfaceView(SurfaceView surfaceView);
}
