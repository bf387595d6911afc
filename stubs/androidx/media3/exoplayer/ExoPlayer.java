/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (Media3): the Player with ExoPlayer's own
 * members, and the Builder that keeps what it is given (renderers factory, track selector, load
 * control, media source factory, live speed control, audio attributes and focus handling) and
 * builds the player on the current looper (the main looper when the thread has none).
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import java.util.List;

public interface ExoPlayer extends Player {
  final class Builder {
    final Context context;
    final RenderersFactory renderersFactory;
    /**
     * The track selector, load control and media source factory stay null until set in this stub,
     * unlike Media3, whose Builder falls back to DefaultTrackSelector, DefaultLoadControl and
     * DefaultMediaSourceFactory; the player built here uses all three as they stand.
     */
    TrackSelector trackSelector;
    LoadControl loadControl;
    MediaSource.Factory mediaSourceFactory;
    AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
    boolean handleAudioFocus;
    boolean handleAudioBecomingNoisy;
    int videoChangeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS;
    Looper looper = Util.getCurrentOrMainLooper();
    private boolean buildCalled;

    public Builder(Context context, RenderersFactory renderersFactory) {
      this.context = context;
      this.renderersFactory = renderersFactory;
    }

    public Builder setTrackSelector(TrackSelector trackSelector) {
      this.trackSelector = trackSelector;
      return this;
    }

    public Builder setLoadControl(LoadControl loadControl) {
      this.loadControl = loadControl;
      return this;
    }

    public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
      this.mediaSourceFactory = mediaSourceFactory;
      return this;
    }

    /** Not kept: the progressive sources here carry no live configuration. */
    public Builder setLivePlaybackSpeedControl(LivePlaybackSpeedControl livePlaybackSpeedControl) {
      return this;
    }

    public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
      this.audioAttributes = audioAttributes;
      this.handleAudioFocus = handleAudioFocus;
      return this;
    }

    public Builder setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy) {
      this.videoChangeFrameRateStrategy = videoChangeFrameRateStrategy;
      return this;
    }

    public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
      this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
      return this;
    }

    public ExoPlayer build() {
      if (buildCalled) throw new IllegalStateException("build() was already called");
      buildCalled = true;
      return new ExoPlayerImpl(this);
    }
  }

  void addAnalyticsListener(AnalyticsListener listener);

  void removeAnalyticsListener(AnalyticsListener listener);

  void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

  void setSkipSilenceEnabled(boolean skipSilenceEnabled);

  boolean getSkipSilenceEnabled();

  void setVideoScalingMode(int videoScalingMode);

  int getVideoScalingMode();

  void setVideoEffects(List<Effect> videoEffects);

  void setVideoFrameMetadataListener(VideoFrameMetadataListener listener);

  void clearVideoFrameMetadataListener(VideoFrameMetadataListener listener);

  Format getVideoFormat();

  DecoderCounters getVideoDecoderCounters();
}
