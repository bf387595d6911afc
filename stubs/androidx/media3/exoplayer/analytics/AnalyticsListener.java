/*
 * Stand-in for androidx.media3.exoplayer.analytics.AnalyticsListener (Media3): hears a player's
 * events, each with the EventTime it happened at. Every method has an empty default.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * Receives player events, each passed with an EventTime that pairs the event's own timeline
 * position with the player's current one. Only part of Media3's callbacks exist here, so other
 * events cannot be heard through this stub.
 */
public interface AnalyticsListener {
  /** When and where in the playlist an event happened, and where playback was at that moment. */
  final class EventTime {
    /** SystemClock.elapsedRealtime() of the event. */
    public final long realtimeMs;
    /** The timeline the event belongs to, and the window and period in it. */
    public final Timeline timeline;
    public final int windowIndex;
    public final MediaSource.MediaPeriodId mediaPeriodId;
    public final long eventPlaybackPositionMs;
    /** The player's timeline, window and period at the time of the event. */
    public final Timeline currentTimeline;
    public final int currentWindowIndex;
    public final MediaSource.MediaPeriodId currentMediaPeriodId;
    public final long currentPlaybackPositionMs;
    public final long totalBufferedDurationMs;

    /**
     * Unlike Media3's EventTime, this class defines no equals or hashCode, so two EventTimes with
     * equal fields still compare by identity.
     */
    public EventTime(long realtimeMs, Timeline timeline, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
        long eventPlaybackPositionMs, Timeline currentTimeline, int currentWindowIndex,
        MediaSource.MediaPeriodId currentMediaPeriodId, long currentPlaybackPositionMs, long totalBufferedDurationMs) {
      this.realtimeMs = realtimeMs;
      this.timeline = timeline;
      this.windowIndex = windowIndex;
      this.mediaPeriodId = mediaPeriodId;
      this.eventPlaybackPositionMs = eventPlaybackPositionMs;
      this.currentTimeline = currentTimeline;
      this.currentWindowIndex = currentWindowIndex;
      this.currentMediaPeriodId = currentMediaPeriodId;
      this.currentPlaybackPositionMs = currentPlaybackPositionMs;
      this.totalBufferedDurationMs = totalBufferedDurationMs;
    }
  }

  default void onPlaybackStateChanged(EventTime eventTime, int state) {}

  default void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {}

  default void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {}

  default void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {}

  default void onTimelineChanged(EventTime eventTime, int reason) {}

  default void onPlayerError(EventTime eventTime, PlaybackException error) {}

  default void onTracksChanged(EventTime eventTime, Tracks tracks) {}

  default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {}

  default void onCues(EventTime eventTime, CueGroup cueGroup) {}

  default void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {}

  default void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {}

  default void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
      long initializationDurationMs) {}

  default void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

  default void onAudioDecoderReleased(EventTime eventTime, String decoderName) {}

  default void onAudioTrackInitialized(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {}

  default void onAudioTrackReleased(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {}

  default void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

  default void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {}

  default void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {}

  default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
      long initializationDurationMs) {}

  default void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

  default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}

  default void onVideoDecoderReleased(EventTime eventTime, String decoderName) {}

  default void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {}

  /** output is what the frame was drawn to; renderTimeMs is SystemClock.elapsedRealtime(). */
  default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}

  default void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {}
}
