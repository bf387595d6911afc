/*
 * Decorates a media period: loading, buffering and seeking go to the child period unchanged, and
 * during track selection the child's audio and video sample streams are wrapped in
 * RecordingStream. It also reports discontinuities to the tap, both those the child reports and
 * one before every seek. Each report carries the owner token shared by all the streams it creates.
 */
package com.renrelix.native_video_player;

import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelection;

import java.io.IOException;

@UnstableApi
final class RecordingPeriod implements MediaPeriod {
  private final MediaPeriod child; private final PlaybackRecordingTap tap; private final Object owner;
  public RecordingPeriod(MediaPeriod child, PlaybackRecordingTap tap, Object owner) { this.child = child; this.tap = tap; this.owner = owner; }
  /**
   * The child's callbacks are rewritten to pass this wrapper, so the player only ever sees the
   * RecordingPeriod, never its child.
   */
  @Override public void prepare(Callback cb, long t) { child.prepare(new Callback() { public void onPrepared(MediaPeriod p) { cb.onPrepared(RecordingPeriod.this); } public void onContinueLoadingRequested(MediaPeriod p) { cb.onContinueLoadingRequested(RecordingPeriod.this); } }, t); }
  @Override public void maybeThrowPrepareError() throws IOException { child.maybeThrowPrepareError(); }
  @Override public TrackGroupArray getTrackGroups() { return child.getTrackGroups(); }
  /**
   * old is both input and output: on entry it holds the current streams, and on return it holds
   * the streams the player should read.
   */
  @Override public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] old, boolean[] reset, long pos) {
    // The child sees unwrapped streams; audio and video streams it returns are wrapped again.
    SampleStream[] unwrapped = new SampleStream[old.length];
    // Each RecordingStream is replaced by its child so the child period can recognize and reuse or
    // release its own streams.
    for (int i = 0; i < old.length; i++) { RecordingStream wrapper = old[i] instanceof RecordingStream ? (RecordingStream) old[i] : null; unwrapped[i] = wrapper == null || wrapper.getChild() == null ? old[i] : wrapper.getChild(); }
    long next = child.selectTracks(selections, mayRetainStreamFlags, unwrapped, reset, pos);
    for (int i = 0; i < old.length; i++) {
      // An empty slot or a missing group gives no kind, and that stream is passed on unwrapped.
      SampleStream original = unwrapped[i]; TrackSelection selection = selections[i]; Integer kind = selection != null && selection.getTrackGroup() != null ? Integer.valueOf(selection.getTrackGroup().type) : null;
      RecordingStream previous = old[i] instanceof RecordingStream ? (RecordingStream) old[i] : null;
      if (original != null && kind != null && (kind == C.TRACK_TYPE_AUDIO || kind == C.TRACK_TYPE_VIDEO)) {
        // An earlier wrapper is kept when it still wraps the same child stream with the same kind,
        // so its last read format survives reselection.
        SampleStream stream = previous == null || previous.getChild() != original || previous.getKind() != kind ? new RecordingStream(original, kind, tap, owner) : previous;
        original = stream;
      }
      old[i] = original;
    }
    return next;
  }
  @Override public void discardBuffer(long p, boolean toKeyframe) { child.discardBuffer(p, toKeyframe); }
  /**
   * C.TIME_UNSET means no discontinuity, so the tap hears only real ones.
   */
  @Override public long readDiscontinuity() { long d = child.readDiscontinuity(); if (d != C.TIME_UNSET) tap.discontinuity(owner); return d; }
  @Override public long getBufferedPositionUs() { return child.getBufferedPositionUs(); }
  @Override public long seekToUs(long p) { tap.discontinuity(owner); return child.seekToUs(p); }
  @Override public long getAdjustedSeekPositionUs(long p, SeekParameters parameters) { return child.getAdjustedSeekPositionUs(p, parameters); }
  @Override public boolean continueLoading(LoadingInfo parameters) { return child.continueLoading(parameters); }
  @Override public boolean isLoading() { return child.isLoading(); }
  @Override public long getNextLoadPositionUs() { return child.getNextLoadPositionUs(); }
  @Override public void reevaluateBuffer(long p) { child.reevaluateBuffer(p); }
  public final MediaPeriod getChild() { return child; }
  public final Object getOwner() { return owner; }
  public final PlaybackRecordingTap getTap() { return tap; }
}
