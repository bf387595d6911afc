/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayerImpl (Media3): the player behind
 * ExoPlayer.Builder.build(). Media3 plays on an internal playback thread; this stand-in does the
 * same work on the application looper, every 10 ms while buffering or ready: prepare the media
 * source built by the configured MediaSource.Factory, prepare its period, select tracks with the
 * TrackSelector, enable the renderers with the period's sample streams, let the period load as the
 * LoadControl allows, render at the clock's position (a real-time clock that runs while playing),
 * and move between buffering, ready and ended. Events go to the AnalyticsListeners (with an
 * EventTime) and the Player.Listeners in Media3's order. It handles audio focus and
 * becoming-noisy when asked to. One media item is played at a time.
 */
package androidx.media3.exoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelectorResult;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

final class ExoPlayerImpl implements ExoPlayer, TrackSelector.InvalidationListener, MediaSource.MediaSourceCaller,
    MediaPeriod.Callback {
  private static final long WORK_INTERVAL_MS = 10;
  private static final float DUCKING_VOLUME = 0.2f;

  private final Context context;
  private final Looper looper;
  private final Handler handler;
  private final Renderer[] renderers;
  private final TrackSelector trackSelector;
  private final LoadControl loadControl;
  private final MediaSource.Factory mediaSourceFactory;
  private final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
  private final ComponentListener componentListener = new ComponentListener();
  private final CopyOnWriteArraySet<Player.Listener> listeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
  private final boolean handleAudioBecomingNoisy;
  private final Runnable workRunnable = this::doScheduledWork;

  // The item and its source.
  private MediaItem mediaItem;
  private long startPositionUs = C.TIME_UNSET;
  private Timeline timeline = Timeline.EMPTY;
  private MediaSource mediaSource;
  private MediaPeriod period;
  private MediaSource.MediaPeriodId periodId;
  private boolean periodPrepared;
  private long pendingSeekPositionUs = C.TIME_UNSET;
  private ExoTrackSelection[] selections;
  private SampleStream[] streams;
  private Tracks tracks = Tracks.EMPTY;

  // Playback state.
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private int suppressionReason = PLAYBACK_SUPPRESSION_REASON_NONE;
  private boolean isPlaying;
  private boolean rebuffering;
  private long lastRebufferRealtimeMs = C.TIME_UNSET;
  private boolean workScheduled;
  private boolean released;

  // Clock: the position runs with the real-time clock while the renderers are started.
  private long positionUs;
  private boolean clockRunning;
  private long clockBaseRealtimeMs;
  private long clockBasePositionUs;

  // Outputs and options.
  private AudioAttributes audioAttributes;
  private boolean handleAudioFocus;
  private final AudioFocus audioFocus = new AudioFocus();
  private BroadcastReceiver becomingNoisyReceiver;
  private float volume = 1f;
  private float focusVolumeMultiplier = 1f;
  private boolean skipSilenceEnabled;
  private int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
  private SurfaceHolder surfaceHolder;
  private Object videoOutput;
  private VideoFrameMetadataListener frameMetadataListener;
  private Format videoFormat;
  private DecoderCounters videoDecoderCounters;

  ExoPlayerImpl(ExoPlayer.Builder builder) {
    context = builder.context.getApplicationContext();
    looper = builder.looper;
    handler = new Handler(looper);
    renderers = builder.renderersFactory.createRenderers(handler, componentListener, componentListener);
    for (int i = 0; i < renderers.length; i++) renderers[i].init(i);
    trackSelector = builder.trackSelector;
    trackSelector.init(this, bandwidthMeter);
    loadControl = builder.loadControl;
    mediaSourceFactory = builder.mediaSourceFactory;
    handleAudioBecomingNoisy = builder.handleAudioBecomingNoisy;
    bandwidthMeter.addEventListener(handler, componentListener);
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int audioSessionId = audioManager == null ? C.AUDIO_SESSION_ID_UNSET : audioManager.generateAudioSessionId();
    if (audioSessionId > 0) sendToRenderers(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_AUDIO_SESSION_ID, audioSessionId);
    sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_CHANGE_FRAME_RATE_STRATEGY, builder.videoChangeFrameRateStrategy);
    sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_SCALING_MODE, videoScalingMode);
    setAudioAttributes(builder.audioAttributes, builder.handleAudioFocus);
  }

  // Listeners.

  @Override public Looper getApplicationLooper() { return looper; }
  @Override public void addListener(Player.Listener listener) { listeners.add(listener); }
  @Override public void removeListener(Player.Listener listener) { listeners.remove(listener); }
  @Override public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }
  @Override public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }

  private AnalyticsListener.EventTime eventTime() {
    long positionMs = getCurrentPosition();
    return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), timeline, 0, periodId, positionMs,
        timeline, 0, periodId, positionMs, getTotalBufferedDuration());
  }

  /** An event for an AnalyticsListener, with the EventTime it happened at. */
  private interface AnalyticsEvent {
    void send(AnalyticsListener listener, AnalyticsListener.EventTime eventTime);
  }

  /**
   * Events go straight to each listener here and onEvents is never called, unlike Media3, which
   * follows each batch of events with onEvents on both Player.Listener and AnalyticsListener.
   */
  private void sendEvent(AnalyticsEvent analyticsEvent, Consumer<Player.Listener> playerEvent) {
    if (released) return;
    if (analyticsEvent != null && !analyticsListeners.isEmpty()) {
      AnalyticsListener.EventTime time = eventTime();
      for (AnalyticsListener listener : analyticsListeners) analyticsEvent.send(listener, time);
    }
    if (playerEvent != null) {
      for (Player.Listener listener : listeners) playerEvent.accept(listener);
    }
  }

  // Playlist.

  @Override
  public void setMediaItem(MediaItem mediaItem) {
    setMediaItemInternal(mediaItem, C.TIME_UNSET);
  }

  @Override
  public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
    setMediaItemInternal(mediaItem, Util.msToUs(Math.max(0, startPositionMs)));
  }

  /**
   * No onMediaItemTransition is sent here, unlike Media3, which reports a changed item, or null
   * after clearMediaItems, with MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED.
   */
  private void setMediaItemInternal(MediaItem item, long startUs) {
    releaseSource();
    pendingSeekPositionUs = C.TIME_UNSET;
    periodId = null;
    mediaItem = item;
    startPositionUs = startUs;
    positionUs = startUs == C.TIME_UNSET ? 0 : startUs;
    setTimeline(SinglePeriodTimeline.placeholder(item), TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
    setTracks(Tracks.EMPTY);
    if (playbackState != STATE_IDLE) {
      prepareSource();
      setPlaybackState(STATE_BUFFERING);
      scheduleWork();
    }
  }

  @Override
  public void clearMediaItems() {
    releaseSource();
    pendingSeekPositionUs = C.TIME_UNSET;
    periodId = null;
    mediaItem = null;
    startPositionUs = C.TIME_UNSET;
    positionUs = 0;
    setTimeline(Timeline.EMPTY, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
    setTracks(Tracks.EMPTY);
    if (playbackState != STATE_IDLE) setPlaybackState(STATE_ENDED);
  }

  @Override
  public void prepare() {
    if (playbackState != STATE_IDLE || released) return;
    if (mediaItem == null) {
      setPlaybackState(STATE_ENDED);
      return;
    }
    loadControl.onPrepared();
    prepareSource();
    setPlaybackState(STATE_BUFFERING);
    updateAudioFocus();
    scheduleWork();
  }

  private void prepareSource() {
    mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
    mediaSource.prepareSource(this, bandwidthMeter.getTransferListener());
  }

  @Override
  public void onSourceInfoRefreshed(MediaSource source, Timeline newTimeline) {
    if (source != mediaSource || released) return;
    // A reprepared source starts from a placeholder; the timeline already known for the item stays.
    if (!keepsKnownTimeline(newTimeline)) setTimeline(newTimeline, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
    if (period == null && !newTimeline.isEmpty()) {
      Timeline.Window window = newTimeline.getWindow(0, new Timeline.Window());
      long periodStartUs = startPositionUs != C.TIME_UNSET ? startPositionUs : window.defaultPositionUs;
      positionUs = periodStartUs;
      periodId = new MediaSource.MediaPeriodId(window.uid);
      period = source.createPeriod(periodId, loadControl.getAllocator(), periodStartUs);
      period.prepare(this, periodStartUs);
    }
  }

  @Override
  public void onPrepared(MediaPeriod preparedPeriod) {
    if (preparedPeriod != period || released) return;
    periodPrepared = true;
    try {
      if (pendingSeekPositionUs != C.TIME_UNSET) {
        positionUs = period.seekToUs(pendingSeekPositionUs);
        pendingSeekPositionUs = C.TIME_UNSET;
      }
      applyTrackSelection(true);
    } catch (ExoPlaybackException e) {
      handleError(e);
      return;
    }
    scheduleWork();
  }

  @Override
  public void onContinueLoadingRequested(MediaPeriod source) {
    // The work loop asks the LoadControl on every pass.
  }

  /**
   * Releases the period and source; the period id stays for the events of a stop, and a seek still
   * pending stays for an error's re-prepare.
   */
  private void releaseSource() {
    disableRenderers();
    if (period != null) {
      mediaSource.releasePeriod(period);
      period = null;
    }
    if (mediaSource != null) {
      mediaSource.releaseSource(this);
      mediaSource = null;
    }
    periodPrepared = false;
    selections = null;
    streams = null;
    stopClock();
  }

  private void setTimeline(Timeline newTimeline, int reason) {
    if (sameTimeline(timeline, newTimeline)) {
      timeline = newTimeline;
      return;
    }
    timeline = newTimeline;
    sendEvent((l, t) -> l.onTimelineChanged(t, reason), l -> l.onTimelineChanged(newTimeline, reason));
  }

  private boolean keepsKnownTimeline(Timeline newTimeline) {
    if (timeline.isEmpty() || newTimeline.isEmpty()) return false;
    Timeline.Window known = timeline.getWindow(0, new Timeline.Window());
    Timeline.Window next = newTimeline.getWindow(0, new Timeline.Window());
    return next.isPlaceholder && !known.isPlaceholder && Objects.equals(known.mediaItem, next.mediaItem);
  }

  /**
   * Only these window fields are compared here, so a timeline that differs only in other fields or
   * in its periods raises no onTimelineChanged; Media3 compares the whole Timeline with equals.
   */
  private static boolean sameTimeline(Timeline a, Timeline b) {
    if (a.getWindowCount() != b.getWindowCount()) return false;
    for (int i = 0; i < a.getWindowCount(); i++) {
      Timeline.Window wa = a.getWindow(i, new Timeline.Window());
      Timeline.Window wb = b.getWindow(i, new Timeline.Window());
      if (!Objects.equals(wa.mediaItem, wb.mediaItem) || wa.durationUs != wb.durationUs || wa.isSeekable != wb.isSeekable
          || wa.isDynamic != wb.isDynamic || wa.isLive != wb.isLive || wa.isPlaceholder != wb.isPlaceholder) {
        return false;
      }
    }
    return true;
  }

  // Tracks.

  private RendererCapabilities[] capabilities() {
    RendererCapabilities[] capabilities = new RendererCapabilities[renderers.length];
    for (int i = 0; i < renderers.length; i++) capabilities[i] = renderers[i].getCapabilities();
    return capabilities;
  }

  @Override
  public void onTrackSelectionsInvalidated() {
    if (!periodPrepared || released) return;
    try {
      applyTrackSelection(false);
    } catch (ExoPlaybackException e) {
      handleError(e);
    }
  }

  /** Selects tracks and gives the period's streams to the renderers; first is the initial selection. */
  private void applyTrackSelection(boolean first) throws ExoPlaybackException {
    TrackSelectorResult result = trackSelector.selectTracks(capabilities(), period.getTrackGroups());
    ExoTrackSelection[] newSelections = result.selections;
    int count = renderers.length;
    boolean[] mayRetain = new boolean[count];
    boolean changed = first;
    if (!first) {
      for (int i = 0; i < count; i++) {
        mayRetain[i] = sameSelection(selections[i], newSelections[i]);
        changed |= !mayRetain[i];
      }
    }
    if (changed) {
      if (streams == null) streams = new SampleStream[count];
      for (int i = 0; i < count; i++) {
        if (!mayRetain[i] && renderers[i].getState() != Renderer.STATE_DISABLED) renderers[i].disable();
        if (!mayRetain[i] && selections != null && selections[i] != null) selections[i].disable();
      }
      for (int i = 0; i < count; i++) {
        if (!mayRetain[i] && newSelections[i] != null) newSelections[i].enable();
        if (mayRetain[i]) newSelections[i] = selections[i];
      }
      boolean[] streamResetFlags = new boolean[count];
      long newPositionUs = period.selectTracks(newSelections, mayRetain, streams, streamResetFlags, positionUs);
      selections = newSelections;
      if (newPositionUs != positionUs) {
        positionUs = newPositionUs;
        resetClock();
        for (Renderer renderer : renderers) {
          if (renderer.getState() != Renderer.STATE_DISABLED) renderer.resetPosition(positionUs);
        }
      }
      for (int i = 0; i < count; i++) {
        if (streams[i] == null || renderers[i].getState() != Renderer.STATE_DISABLED) continue;
        ExoTrackSelection selection = selections[i];
        Format[] formats = new Format[selection.length()];
        for (int j = 0; j < formats.length; j++) formats[j] = selection.getFormat(j);
        renderers[i].enable(formats, streams[i], positionUs, false);
        if (isPlaying) renderers[i].start();
      }
      if (playbackState == STATE_ENDED && hasEnabledRenderer()) setPlaybackState(STATE_BUFFERING);
    }
    setTracks(result.tracks);
  }

  private static boolean sameSelection(ExoTrackSelection a, ExoTrackSelection b) {
    if (a == null || b == null) return a == b;
    if (a.getTrackGroup() != b.getTrackGroup() || a.length() != b.length()
        || a.getSelectedIndexInTrackGroup() != b.getSelectedIndexInTrackGroup()) {
      return false;
    }
    for (int i = 0; i < a.length(); i++) {
      if (a.getIndexInTrackGroup(i) != b.getIndexInTrackGroup(i)) return false;
    }
    return true;
  }

  private void setTracks(Tracks newTracks) {
    if (tracks.equals(newTracks)) return;
    tracks = newTracks;
    sendEvent((l, t) -> l.onTracksChanged(t, newTracks), l -> l.onTracksChanged(newTracks));
  }

  @Override
  public Tracks getCurrentTracks() {
    return tracks;
  }

  @Override
  public TrackSelectionParameters getTrackSelectionParameters() {
    return trackSelector.getParameters();
  }

  @Override
  public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
    trackSelector.setParameters(parameters);
  }

  // Playing.

  @Override public void play() { setPlayWhenReady(true); }
  @Override public void pause() { setPlayWhenReady(false); }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    setPlayWhenReadyInternal(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  private void setPlayWhenReadyInternal(boolean newPlayWhenReady, int reason) {
    if (released) return;
    if (newPlayWhenReady != playWhenReady) {
      playWhenReady = newPlayWhenReady;
      sendEvent((l, t) -> l.onPlayWhenReadyChanged(t, newPlayWhenReady, reason),
          l -> l.onPlayWhenReadyChanged(newPlayWhenReady, reason));
    }
    updateAudioFocus();
    updateBecomingNoisyReceiver();
    updateIsPlaying();
  }

  @Override public boolean getPlayWhenReady() { return playWhenReady; }
  @Override public int getPlaybackState() { return playbackState; }
  @Override public boolean isPlaying() { return isPlaying; }
  /**
   * Always the default parameters here, and loading and start decisions use speed 1f; Media3
   * returns the parameters in effect.
   */
  @Override public PlaybackParameters getPlaybackParameters() { return PlaybackParameters.DEFAULT; }

  private void setPlaybackState(int state) {
    if (playbackState == state) return;
    playbackState = state;
    sendEvent((l, t) -> l.onPlaybackStateChanged(t, state), l -> l.onPlaybackStateChanged(state));
    updateIsPlaying();
  }

  private void setSuppressionReason(int reason) {
    if (suppressionReason == reason) return;
    suppressionReason = reason;
    sendEvent((l, t) -> l.onPlaybackSuppressionReasonChanged(t, reason),
        l -> l.onPlaybackSuppressionReasonChanged(reason));
    updateIsPlaying();
  }

  /** Starts or stops the renderers and the clock with isPlaying, and reports changes. */
  private void updateIsPlaying() {
    boolean shouldPlay = playWhenReady && playbackState == STATE_READY
        && suppressionReason == PLAYBACK_SUPPRESSION_REASON_NONE && !released;
    if (shouldPlay == isPlaying) return;
    isPlaying = shouldPlay;
    try {
      if (shouldPlay) {
        startClock();
        for (Renderer renderer : renderers) {
          if (renderer.getState() == Renderer.STATE_ENABLED) renderer.start();
        }
      } else {
        updatePositionFromClock();
        stopClock();
        for (Renderer renderer : renderers) renderer.stop();
      }
    } catch (ExoPlaybackException e) {
      handleError(e);
    }
    sendEvent((l, t) -> l.onIsPlayingChanged(t, shouldPlay), l -> l.onIsPlayingChanged(shouldPlay));
  }

  private void scheduleWork() {
    if (workScheduled || released) return;
    workScheduled = true;
    handler.postDelayed(workRunnable, WORK_INTERVAL_MS);
  }

  private void doScheduledWork() {
    workScheduled = false;
    doSomeWork();
  }

  private void doSomeWork() {
    if (released || period == null || (playbackState != STATE_BUFFERING && playbackState != STATE_READY)) return;
    try {
      if (!periodPrepared) {
        mediaSource.maybeThrowSourceInfoRefreshError();
        period.maybeThrowPrepareError();
        scheduleWork();
        return;
      }
      updatePositionFromClock();
      long discontinuityUs = period.readDiscontinuity();
      if (discontinuityUs != C.TIME_UNSET) resetPosition(discontinuityUs);
      maybeContinueLoading();
      long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000;
      boolean allReady = true;
      boolean allEnded = true;
      boolean anyEnabled = false;
      for (Renderer renderer : renderers) {
        if (renderer.getState() == Renderer.STATE_DISABLED) continue;
        anyEnabled = true;
        renderer.render(positionUs, elapsedRealtimeUs);
        boolean ended = renderer.isEnded();
        allEnded &= ended;
        if (!ended && !renderer.isReady()) {
          allReady = false;
          renderer.maybeThrowStreamError();
        }
      }
      long durationUs = windowDurationUs();
      boolean loadingFinished = period.getBufferedPositionUs() == C.TIME_END_OF_SOURCE;
      if (!anyEnabled) {
        period.maybeThrowPrepareError();
        allEnded = loadingFinished && durationUs != C.TIME_UNSET && positionUs >= durationUs;
      }
      if (allEnded) {
        updatePositionFromClock();
        stopClock();
        if (durationUs != C.TIME_UNSET) positionUs = Math.max(positionUs, durationUs);
        setPlaybackState(STATE_ENDED);
        return;
      } else if (playbackState == STATE_BUFFERING && allReady && shouldStartPlayback(loadingFinished)) {
        rebuffering = false;
        setPlaybackState(STATE_READY);
      } else if (playbackState == STATE_READY && !allReady) {
        rebuffering = true;
        lastRebufferRealtimeMs = SystemClock.elapsedRealtime();
        setPlaybackState(STATE_BUFFERING);
      }
      period.discardBuffer(positionUs - loadControl.getBackBufferDurationUs(), loadControl.retainBackBufferFromKeyframe());
    } catch (ExoPlaybackException e) {
      handleError(e);
      return;
    } catch (IOException e) {
      handleError(ExoPlaybackException.createForSource(e, errorCodeFor(e)));
      return;
    } catch (RuntimeException e) {
      handleError(ExoPlaybackException.createForUnexpected(e, PlaybackException.ERROR_CODE_UNSPECIFIED));
      return;
    }
    scheduleWork();
  }

  private static int errorCodeFor(IOException e) {
    if (e instanceof DataSourceException) return ((DataSourceException) e).reason;
    if (e instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
    return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
  }

  private boolean hasEnabledRenderer() {
    for (Renderer renderer : renderers) if (renderer.getState() != Renderer.STATE_DISABLED) return true;
    return false;
  }

  private long windowDurationUs() {
    return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0, new Timeline.Window()).durationUs;
  }

  private boolean shouldStartPlayback(boolean loadingFinished) {
    return loadingFinished || loadControl.shouldStartPlayback(bufferedDurationUs(), 1f, rebuffering);
  }

  private long bufferedDurationUs() {
    if (period == null || !periodPrepared) return 0;
    long bufferedPositionUs = period.getBufferedPositionUs();
    if (bufferedPositionUs == C.TIME_END_OF_SOURCE) {
      long durationUs = windowDurationUs();
      return durationUs == C.TIME_UNSET ? 0 : Math.max(0, durationUs - positionUs);
    }
    return Math.max(0, bufferedPositionUs - positionUs);
  }

  /**
   * No onIsLoadingChanged is sent as loading starts or stops here, unlike Media3, which reports
   * isLoading to both kinds of listener.
   */
  private void maybeContinueLoading() {
    if (period.getNextLoadPositionUs() == C.TIME_END_OF_SOURCE) return;
    if (loadControl.shouldContinueLoading(positionUs, bufferedDurationUs(), 1f)) {
      period.continueLoading(new LoadingInfo.Builder()
          .setPlaybackPositionUs(positionUs)
          .setPlaybackSpeed(1f)
          .setLastRebufferRealtimeMs(lastRebufferRealtimeMs)
          .build());
    }
  }

  /**
   * Only onPlayerError is sent here; Media3 sends onPlayerErrorChanged with it, and again with
   * null when prepare clears the error.
   */
  private void handleError(ExoPlaybackException error) {
    releaseSource();
    sendEvent((l, t) -> l.onPlayerError(t, error), l -> l.onPlayerError(error));
    setPlaybackState(STATE_IDLE);
    updateAudioFocus();
  }

  // Seeking and stopping.

  @Override
  public void seekToDefaultPosition() {
    long defaultPositionUs = timeline.isEmpty() ? 0 : timeline.getWindow(0, new Timeline.Window()).defaultPositionUs;
    seekToUs(defaultPositionUs);
  }

  @Override
  public void seekTo(long positionMs) {
    seekToUs(Util.msToUs(Math.max(0, positionMs)));
  }

  /**
   * A seek here sends no onPositionDiscontinuity, nor does a discontinuity read from the period;
   * Media3 reports both as position discontinuities, a seek with DISCONTINUITY_REASON_SEEK.
   */
  private void seekToUs(long targetUs) {
    if (released || mediaItem == null) return;
    if (period == null || playbackState == STATE_IDLE) {
      positionUs = targetUs;
      startPositionUs = targetUs;
      return;
    }
    if (!periodPrepared) {
      positionUs = targetUs;
      pendingSeekPositionUs = targetUs;
      return;
    }
    long adjustedUs = period.getAdjustedSeekPositionUs(targetUs, SeekParameters.DEFAULT);
    updatePositionFromClock();
    if (Util.usToMs(adjustedUs) == Util.usToMs(positionUs)
        && (playbackState == STATE_BUFFERING || playbackState == STATE_READY)) {
      return; // Seek to the current position: nothing to do.
    }
    try {
      resetPosition(period.seekToUs(adjustedUs));
    } catch (ExoPlaybackException e) {
      handleError(e);
      return;
    }
    rebuffering = false;
    setPlaybackState(STATE_BUFFERING);
    scheduleWork();
  }

  /** Moves playback to positionUs: clock and enabled renderers start from there. */
  private void resetPosition(long newPositionUs) throws ExoPlaybackException {
    positionUs = newPositionUs;
    resetClock();
    for (Renderer renderer : renderers) {
      if (renderer.getState() != Renderer.STATE_DISABLED) renderer.resetPosition(newPositionUs);
    }
  }

  @Override
  public void stop() {
    if (released) return;
    updatePositionFromClock();
    releaseSource();
    pendingSeekPositionUs = C.TIME_UNSET;
    loadControl.onStopped();
    setPlaybackState(STATE_IDLE);
    updateAudioFocus();
  }

  @Override
  public void release() {
    if (released) return;
    stop();
    for (Renderer renderer : renderers) renderer.release();
    released = true;
    handler.removeCallbacks(workRunnable);
    audioFocus.abandon();
    updateBecomingNoisyReceiver();
    clearVideoSurface();
    trackSelector.release();
    bandwidthMeter.removeEventListener(componentListener);
    loadControl.onReleased();
    listeners.clear();
    analyticsListeners.clear();
  }

  private void disableRenderers() {
    for (Renderer renderer : renderers) {
      if (renderer.getState() != Renderer.STATE_DISABLED) {
        renderer.disable();
        renderer.reset();
      }
    }
    if (selections != null) {
      for (ExoTrackSelection selection : selections) if (selection != null) selection.disable();
    }
  }

  // Clock and position.

  private void startClock() {
    clockRunning = true;
    clockBaseRealtimeMs = SystemClock.elapsedRealtime();
    clockBasePositionUs = positionUs;
  }

  private void stopClock() {
    clockRunning = false;
  }

  private void resetClock() {
    clockBaseRealtimeMs = SystemClock.elapsedRealtime();
    clockBasePositionUs = positionUs;
  }

  private void updatePositionFromClock() {
    if (!clockRunning) return;
    positionUs = clockBasePositionUs + (SystemClock.elapsedRealtime() - clockBaseRealtimeMs) * 1000;
    long durationUs = windowDurationUs();
    if (durationUs != C.TIME_UNSET && positionUs > durationUs) positionUs = durationUs;
  }

  @Override
  public long getDuration() {
    return Util.usToMs(windowDurationUs());
  }

  @Override
  public long getCurrentPosition() {
    updatePositionFromClock();
    return Util.usToMs(Math.max(0, positionUs));
  }

  @Override
  public long getTotalBufferedDuration() {
    updatePositionFromClock();
    return Util.usToMs(bufferedDurationUs());
  }

  // Audio.

  @Override
  public AudioAttributes getAudioAttributes() {
    return audioAttributes;
  }

  @Override
  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    this.audioAttributes = audioAttributes;
    this.handleAudioFocus = handleAudioFocus;
    sendToRenderers(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_AUDIO_ATTRIBUTES, audioAttributes);
    if (!handleAudioFocus) audioFocus.abandon();
    updateAudioFocus();
  }

  @Override
  public void setVolume(float volume) {
    this.volume = Math.max(0f, Math.min(volume, 1f));
    sendVolume();
  }

  @Override
  public float getVolume() {
    return volume;
  }

  private void sendVolume() {
    sendToRenderers(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_VOLUME, volume * focusVolumeMultiplier);
  }

  @Override
  public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
    if (this.skipSilenceEnabled == skipSilenceEnabled) return;
    this.skipSilenceEnabled = skipSilenceEnabled;
    sendToRenderers(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_SKIP_SILENCE_ENABLED, skipSilenceEnabled);
    // Player.Listeners get no onSkipSilenceEnabledChanged here, unlike Media3, which sends it to
    // them as well as to the AnalyticsListeners.
    sendEvent((l, t) -> l.onSkipSilenceEnabledChanged(t, skipSilenceEnabled), null);
  }

  @Override
  public boolean getSkipSilenceEnabled() {
    return skipSilenceEnabled;
  }


  /** Requests audio focus while it should play and is prepared, when focus is handled; else gives it up. */
  private void updateAudioFocus() {
    if (!handleAudioFocus || playbackState == STATE_IDLE || !playWhenReady) {
      audioFocus.abandon();
      setSuppressionReason(PLAYBACK_SUPPRESSION_REASON_NONE);
      return;
    }
    if (!audioFocus.request()) setPlayWhenReadyInternal(false, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS);
  }

  private void updateBecomingNoisyReceiver() {
    boolean wanted = handleAudioBecomingNoisy && playWhenReady && !released;
    if (wanted && becomingNoisyReceiver == null) {
      becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            handler.post(() -> setPlayWhenReadyInternal(false, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY));
          }
        }
      };
      IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      if (Build.VERSION.SDK_INT >= 33) {
        context.registerReceiver(becomingNoisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(becomingNoisyReceiver, filter);
      }
    } else if (!wanted && becomingNoisyReceiver != null) {
      context.unregisterReceiver(becomingNoisyReceiver);
      becomingNoisyReceiver = null;
    }
  }

  /** Holds the audio focus request and turns focus changes into player changes. */
  private final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
    private AudioFocusRequest request;
    private boolean held;

    /** Returns whether focus is held after the request. */
    boolean request() {
      if (held) return true;
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager == null) return true;
      // An AudioFocusRequest is built on every API level here, and it always asks for
      // AUDIOFOCUS_GAIN without pausing when ducked; Media3 uses the older requestAudioFocus call
      // before API 26, and it picks the gain kind and the pause on duck from the audio attributes,
      // pausing when ducked for speech.
      request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(audioAttributes.getPlatformAudioAttributes())
          .setWillPauseWhenDucked(false)
          .setOnAudioFocusChangeListener(this, handler)
          .build();
      held = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      return held;
    }

    void abandon() {
      if (!held) return;
      held = false;
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager != null && request != null) audioManager.abandonAudioFocusRequest(request);
      setFocusVolume(1f);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
      if (released || !held) return;
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          setFocusVolume(1f);
          setSuppressionReason(PLAYBACK_SUPPRESSION_REASON_NONE);
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          abandon();
          setPlayWhenReadyInternal(false, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS);
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          setSuppressionReason(PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS);
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          setFocusVolume(DUCKING_VOLUME);
          break;
        default:
          break;
      }
    }

    private void setFocusVolume(float multiplier) {
      if (focusVolumeMultiplier == multiplier) return;
      focusVolumeMultiplier = multiplier;
      sendVolume();
    }
  }

  // Video.

  @Override
  public void setVideoSurfaceView(SurfaceView surfaceView) {
    clearVideoSurface();
    if (surfaceView == null) return;
    surfaceHolder = surfaceView.getHolder();
    surfaceHolder.addCallback(componentListener);
    // Media3 instead sets a null output while the holder's surface is not valid, and waits for
    // surfaceCreated.
    Surface surface = surfaceHolder.getSurface();
    // A holder that has no valid surface (as Robolectric's SurfaceView holders never do) stands as
    // the output itself: nothing is drawn here in either case.
    setVideoOutput(surface != null && surface.isValid() ? surface : surfaceHolder);
  }

  @Override
  public void clearVideoSurface() {
    if (surfaceHolder != null) {
      surfaceHolder.removeCallback(componentListener);
      surfaceHolder = null;
    }
    setVideoOutput(null);
  }

  private void setVideoOutput(Object output) {
    if (Objects.equals(videoOutput, output)) return;
    videoOutput = output;
    sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_VIDEO_OUTPUT, output);
  }

  @Override
  public void setVideoScalingMode(int videoScalingMode) {
    this.videoScalingMode = videoScalingMode;
    sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_SCALING_MODE, videoScalingMode);
  }

  @Override
  public int getVideoScalingMode() {
    return videoScalingMode;
  }

  @Override
  public void setVideoEffects(List<Effect> videoEffects) {
    sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_VIDEO_EFFECTS,
        Collections.unmodifiableList(new ArrayList<>(videoEffects)));
  }

  @Override
  public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
    frameMetadataListener = listener;
    sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_VIDEO_FRAME_METADATA_LISTENER, listener);
  }

  @Override
  public void clearVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
    if (frameMetadataListener != listener) return;
    frameMetadataListener = null;
    sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_VIDEO_FRAME_METADATA_LISTENER, null);
  }

  @Override public Format getVideoFormat() { return videoFormat; }
  @Override public DecoderCounters getVideoDecoderCounters() { return videoDecoderCounters; }

  private void sendToRenderers(int trackType, int messageType, Object message) {
    for (Renderer renderer : renderers) {
      if (renderer.getTrackType() != trackType) continue;
      try {
        renderer.handleMessage(messageType, message);
      } catch (ExoPlaybackException e) {
        handleError(e);
        return;
      }
    }
  }

  /** Receives the renderers', the bandwidth meter's and the surface's events. */
  private final class ComponentListener implements VideoRendererEventListener, AudioRendererEventListener,
      BandwidthMeter.EventListener, SurfaceHolder.Callback {

    @Override public void onVideoEnabled(DecoderCounters counters) { videoDecoderCounters = counters; }

    @Override
    public void onVideoDecoderInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
      sendEvent((l, t) -> l.onVideoDecoderInitialized(t, name, initializedTimestampMs, initializationDurationMs), null);
    }

    @Override
    public void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
      videoFormat = format;
      sendEvent((l, t) -> l.onVideoInputFormatChanged(t, format, evaluation), null);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
      sendEvent((l, t) -> l.onDroppedVideoFrames(t, count, elapsedMs), null);
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
      sendEvent((l, t) -> l.onVideoSizeChanged(t, size), l -> l.onVideoSizeChanged(size));
    }

    @Override
    public void onRenderedFirstFrame(Object output, long renderTimeMs) {
      sendEvent((l, t) -> l.onRenderedFirstFrame(t, output, renderTimeMs),
          output == videoOutput ? Player.Listener::onRenderedFirstFrame : null);
    }

    @Override
    public void onVideoDecoderReleased(String name) {
      sendEvent((l, t) -> l.onVideoDecoderReleased(t, name), null);
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
      videoFormat = null;
      videoDecoderCounters = null;
    }

    @Override
    public void onVideoCodecError(Exception error) {
      sendEvent((l, t) -> l.onVideoCodecError(t, error), null);
    }

    @Override
    public void onAudioDecoderInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
      sendEvent((l, t) -> l.onAudioDecoderInitialized(t, name, initializedTimestampMs, initializationDurationMs), null);
    }

    @Override
    public void onAudioInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
      sendEvent((l, t) -> l.onAudioInputFormatChanged(t, format, evaluation), null);
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
      sendEvent((l, t) -> l.onAudioUnderrun(t, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs), null);
    }

    @Override
    public void onAudioDecoderReleased(String name) {
      sendEvent((l, t) -> l.onAudioDecoderReleased(t, name), null);
    }

    @Override
    public void onAudioCodecError(Exception error) {
      sendEvent((l, t) -> l.onAudioCodecError(t, error), null);
    }

    @Override
    public void onAudioSinkError(Exception error) {
      sendEvent((l, t) -> l.onAudioSinkError(t, error), null);
    }

    @Override
    public void onAudioTrackInitialized(AudioSink.AudioTrackConfig config) {
      sendEvent((l, t) -> l.onAudioTrackInitialized(t, config), null);
    }

    @Override
    public void onAudioTrackReleased(AudioSink.AudioTrackConfig config) {
      sendEvent((l, t) -> l.onAudioTrackReleased(t, config), null);
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
      sendEvent((l, t) -> l.onBandwidthEstimate(t, elapsedMs, bytesTransferred, bitrateEstimate), null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      setVideoOutput(holder.getSurface());
    }

    /**
     * Empty here, so no onSurfaceSizeChanged is ever sent; Media3 reports the holder's size to
     * Player.Listeners and AnalyticsListeners from these callbacks.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      setVideoOutput(null);
    }
  }
}
