/*
 * Decorates a media source: each period the wrapped source creates is returned inside a
 * RecordingPeriod that shares this source's tap and owner token. On release the wrapper is
 * removed, so the wrapped source gets its own period back.
 */
package com.renrelix.native_video_player;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;

import java.util.Objects;

/**
 * Wraps the player source so that audio and video samples, formats and
 * discontinuities of its periods are reported to the recording tap.
 */
@UnstableApi
public final class RecordingMediaSource extends WrappingMediaSource {
    private final PlaybackRecordingTap tap;
    private final Object owner;

    public RecordingMediaSource(MediaSource mediaSource, PlaybackRecordingTap playbackRecordingTap, Object ownerToken) {
        super(mediaSource);
        this.tap = playbackRecordingTap;
        this.owner = ownerToken;
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId mediaPeriodId, Allocator allocator, long startPositionUs) {
        return new RecordingPeriod(Objects.requireNonNull(super.createPeriod(mediaPeriodId, allocator, startPositionUs)), this.tap, this.owner);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // Only periods created by this source may be passed in; any other MediaPeriod fails the
        // cast with ClassCastException.
        super.releasePeriod(((RecordingPeriod) mediaPeriod).getChild());
    }
}
