/*
 * Stand-in for androidx.media3.exoplayer.source.ProgressiveMediaPeriod (Media3): loads a URI
 * through a data source on its own thread and presents its bytes as two tracks, without parsing
 * any container: one H.264 video track (1280x720, 25 frames per second, a key frame every 25
 * frames) and one AAC audio track (48 kHz stereo, 1024 samples per access unit). The bytes are
 * dealt out in timestamp order: each video sample takes the next VIDEO_SAMPLE_BYTES bytes and each
 * audio sample the next AUDIO_SAMPLE_BYTES (the last sample takes what is left). With a known
 * length the duration follows from this layout and the period is seekable: a seek reopens the
 * source at the byte offset of the key frame at or before the position. With an unknown length
 * the media counts as live and unseekable. Like Media3's period, loading pauses after each
 * CONTINUE_LOADING_CHECK_INTERVAL_BYTES until continueLoading is called again, and load errors are
 * retried as the LoadErrorHandlingPolicy says.
 */
package androidx.media3.exoplayer.source;

import android.net.Uri;
import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.util.Arrays;

final class ProgressiveMediaPeriod implements MediaPeriod {
  /** Hears what the period learns about the media's duration and kind. */
  interface Listener {
    void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive);
  }

  static final long VIDEO_FRAME_DURATION_US = 40_000;
  static final int VIDEO_SAMPLE_BYTES = 3_000;
  static final int KEY_FRAME_INTERVAL_FRAMES = 25;
  static final int AUDIO_SAMPLE_RATE = 48_000;
  static final int AUDIO_CHANNEL_COUNT = 2;
  static final int AUDIO_FRAME_SAMPLES = 1024;
  static final int AUDIO_SAMPLE_BYTES = 256;
  static final int CONTINUE_LOADING_CHECK_INTERVAL_BYTES = 1024 * 1024;

  private static final int VIDEO = 0;
  private static final int AUDIO = 1;
  /** H.264 baseline SPS (1280x720, level 3.1) and PPS, each behind a start code, as Media3 keeps them. */
  private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x40, 0x16, (byte) 0xE4};
  private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
  /** AudioSpecificConfig: AAC LC, 48 kHz, two channels. */
  private static final byte[] AUDIO_SPECIFIC_CONFIG = {0x11, (byte) 0x90};

  private static final Format VIDEO_FORMAT = new Format.Builder()
      .setId("0")
      .setSampleMimeType(MimeTypes.VIDEO_H264)
      .setCodecs("avc1.42C01F")
      .setWidth(1280)
      .setHeight(720)
      .setFrameRate(1_000_000f / VIDEO_FRAME_DURATION_US)
      .setAverageBitrate((int) (VIDEO_SAMPLE_BYTES * 8 * 1_000_000L / VIDEO_FRAME_DURATION_US))
      .setPeakBitrate((int) (VIDEO_SAMPLE_BYTES * 8 * 1_000_000L / VIDEO_FRAME_DURATION_US))
      .setMaxInputSize(VIDEO_SAMPLE_BYTES)
      .setInitializationData(Arrays.asList(SPS, PPS))
      .build();
  private static final Format AUDIO_FORMAT = new Format.Builder()
      .setId("1")
      .setSampleMimeType(MimeTypes.AUDIO_AAC)
      .setCodecs("mp4a.40.2")
      .setSampleRate(AUDIO_SAMPLE_RATE)
      .setChannelCount(AUDIO_CHANNEL_COUNT)
      .setAverageBitrate(AUDIO_SAMPLE_BYTES * 8 * AUDIO_SAMPLE_RATE / AUDIO_FRAME_SAMPLES)
      .setMaxInputSize(AUDIO_SAMPLE_BYTES)
      .setLanguage("und")
      .setInitializationData(Arrays.asList(AUDIO_SPECIFIC_CONFIG))
      .build();
  private static final Format[] FORMATS = {VIDEO_FORMAT, AUDIO_FORMAT};

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;
  private final TransferListener transferListener;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private final Listener listener;
  private final TrackGroup[] groups = {new TrackGroup("0", VIDEO_FORMAT), new TrackGroup("1", AUDIO_FORMAT)};
  private final TrackGroupArray trackGroups = new TrackGroupArray(groups);
  private final SampleQueue[] queues;
  /** Everything below is shared with the loading thread and guarded by lock. */
  private final Object lock = new Object();
  private final boolean[] trackEnabled = {true, true};
  private Handler handler;
  private Callback callback;
  private boolean prepared;
  private long lengthBytes = C.LENGTH_UNSET;
  private long durationUs = C.TIME_UNSET;
  private boolean seekable;
  private boolean loading;
  private boolean loadingFinished;
  private boolean continueLoadingRequested = true;
  /** Increased for each new load, so a cancelled load stops writing. */
  private int loadGeneration;
  private IOException fatalError;
  private IOException currentError;
  private int errorCount;
  private long lastSeekPositionUs;
  /** Position playback must move to, set when a start position cannot be honoured; else C.TIME_UNSET. */
  private long pendingDiscontinuityUs = C.TIME_UNSET;
  private boolean seenFirstTrackSelection;
  private boolean released;

  ProgressiveMediaPeriod(Uri uri, DataSource.Factory dataSourceFactory, TransferListener transferListener,
      LoadErrorHandlingPolicy loadErrorHandlingPolicy, Listener listener, Allocator allocator) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
    this.transferListener = transferListener;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.listener = listener;
    this.queues = new SampleQueue[] {new SampleQueue(allocator), new SampleQueue(allocator)};
  }

  // Sample layout.

  static long videoTimeUs(long videoIndex) {
    return videoIndex * VIDEO_FRAME_DURATION_US;
  }

  static long audioTimeUs(long audioIndex) {
    return audioIndex * AUDIO_FRAME_SAMPLES * 1_000_000L / AUDIO_SAMPLE_RATE;
  }

  /** Number of audio samples that start before timeUs. */
  static long audioCountBefore(long timeUs) {
    long index = timeUs * AUDIO_SAMPLE_RATE / (AUDIO_FRAME_SAMPLES * 1_000_000L);
    while (index > 0 && audioTimeUs(index - 1) >= timeUs) index--;
    while (audioTimeUs(index) < timeUs) index++;
    return index;
  }

  static long byteOffset(long videoIndex, long audioIndex) {
    return videoIndex * VIDEO_SAMPLE_BYTES + audioIndex * AUDIO_SAMPLE_BYTES;
  }

  /** Duration of media laid out over lengthBytes bytes. */
  static long durationForLength(long lengthBytes) {
    long videoIndex = 0;
    long audioIndex = 0;
    long left = lengthBytes;
    long endUs = 0;
    while (left > 0) {
      if (videoTimeUs(videoIndex) <= audioTimeUs(audioIndex)) {
        endUs = Math.max(endUs, videoTimeUs(videoIndex) + VIDEO_FRAME_DURATION_US);
        left -= VIDEO_SAMPLE_BYTES;
        videoIndex++;
      } else {
        endUs = Math.max(endUs, audioTimeUs(audioIndex + 1));
        left -= AUDIO_SAMPLE_BYTES;
        audioIndex++;
      }
    }
    return endUs;
  }

  /** Frame index of the key frame at or before timeUs. */
  private static long keyFrameIndexAtOrBefore(long timeUs) {
    long frame = Math.max(0, timeUs) / VIDEO_FRAME_DURATION_US;
    return frame - frame % KEY_FRAME_INTERVAL_FRAMES;
  }

  // MediaPeriod.

  @Override
  public void prepare(Callback callback, long positionUs) {
    this.callback = callback;
    handler = new Handler(Util.getCurrentOrMainLooper());
    synchronized (lock) {
      lastSeekPositionUs = positionUs;
      startLoading(positionUs);
    }
  }

  @Override
  public void maybeThrowPrepareError() throws IOException {
    maybeThrowError();
  }

  /** Throws a fatal load error, or the current one once it has failed more often than allowed. */
  void maybeThrowError() throws IOException {
    synchronized (lock) {
      if (fatalError != null) throw fatalError;
      if (currentError != null && errorCount > loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.TRACK_TYPE_DEFAULT)) {
        throw currentError;
      }
    }
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return trackGroups;
  }

  @Override
  public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
      boolean[] streamResetFlags, long positionUs) {
    boolean seekRequired;
    synchronized (lock) {
      int oldEnabledTrackCount = enabledTrackCount();
      for (int i = 0; i < selections.length; i++) {
        if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
          int track = ((SampleStreamImpl) streams[i]).track;
          trackEnabled[track] = false;
          queues[track].clear();
          streams[i] = null;
        }
      }
      // Before the first selection every track is loaded; afterwards only the selected ones.
      if (!seenFirstTrackSelection) Arrays.fill(trackEnabled, false);
      for (int i = 0; i < selections.length; i++) {
        if (streams[i] instanceof SampleStreamImpl) trackEnabled[((SampleStreamImpl) streams[i]).track] = true;
      }
      boolean enabledNewTrack = false;
      for (int i = 0; i < selections.length; i++) {
        if (streams[i] == null && selections[i] != null) {
          int track = trackGroups.indexOf(selections[i].getTrackGroup());
          if (track == C.INDEX_UNSET) continue;
          streams[i] = new SampleStreamImpl(track);
          streamResetFlags[i] = true;
          trackEnabled[track] = true;
          enabledNewTrack = true;
        }
      }
      for (int track = 0; track < trackEnabled.length; track++) {
        if (!trackEnabled[track]) queues[track].clear();
      }
      // A track enabled while others were already loading has nothing queued; reload it.
      seekRequired = seenFirstTrackSelection && enabledNewTrack && oldEnabledTrackCount > 0;
      seenFirstTrackSelection = true;
    }
    return seekRequired ? seekToUs(positionUs) : positionUs;
  }

  private int enabledTrackCount() {
    int count = 0;
    for (boolean enabled : trackEnabled) if (enabled) count++;
    return count;
  }

  @Override
  public void discardBuffer(long positionUs, boolean toKeyframe) {
    // Samples leave their queue as they are read, so nothing behind the position is kept.
  }

  @Override
  public long readDiscontinuity() {
    synchronized (lock) {
      long discontinuityUs = pendingDiscontinuityUs;
      pendingDiscontinuityUs = C.TIME_UNSET;
      return discontinuityUs;
    }
  }

  @Override
  public long seekToUs(long positionUs) {
    synchronized (lock) {
      if (!seekable) positionUs = 0;
      lastSeekPositionUs = positionUs;
      for (SampleQueue queue : queues) queue.clear();
      if (prepared) {
        fatalError = null;
        currentError = null;
        errorCount = 0;
        startLoading(positionUs);
      }
    }
    return positionUs;
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    synchronized (lock) {
      if (!seekable) return 0;
      long firstSyncUs = videoTimeUs(keyFrameIndexAtOrBefore(positionUs));
      long secondSyncUs = firstSyncUs + KEY_FRAME_INTERVAL_FRAMES * VIDEO_FRAME_DURATION_US;
      if (durationUs != C.TIME_UNSET && secondSyncUs >= durationUs) secondSyncUs = firstSyncUs;
      return seekParameters.resolveSeekPositionUs(positionUs, firstSyncUs, secondSyncUs);
    }
  }

  @Override
  public long getBufferedPositionUs() {
    synchronized (lock) {
      if (loadingFinished) return C.TIME_END_OF_SOURCE;
      long bufferedUs = Long.MAX_VALUE;
      for (int track = 0; track < queues.length; track++) {
        if (trackEnabled[track]) bufferedUs = Math.min(bufferedUs, queues[track].getLargestQueuedTimestampUs());
      }
      if (bufferedUs == Long.MAX_VALUE || bufferedUs == Long.MIN_VALUE) return lastSeekPositionUs;
      return Math.max(bufferedUs, lastSeekPositionUs);
    }
  }

  @Override
  public long getNextLoadPositionUs() {
    return getBufferedPositionUs();
  }

  @Override
  public boolean continueLoading(LoadingInfo loadingInfo) {
    synchronized (lock) {
      if (loadingFinished || fatalError != null || released) return false;
      continueLoadingRequested = true;
      lock.notifyAll();
      return true;
    }
  }

  @Override
  public boolean isLoading() {
    synchronized (lock) {
      return loading && !loadingFinished;
    }
  }

  @Override
  public void reevaluateBuffer(long positionUs) {}

  /** Stops loading and gives back the queued samples' memory. */
  void release() {
    synchronized (lock) {
      released = true;
      loadGeneration++;
      lock.notifyAll();
      for (SampleQueue queue : queues) queue.clear();
    }
  }

  // Loading.

  /** Starts a new load from the key frame at or before positionUs; the running one is cancelled. Holds lock. */
  private void startLoading(long positionUs) {
    long videoIndex = 0;
    long audioIndex = 0;
    if (prepared && seekable) {
      videoIndex = keyFrameIndexAtOrBefore(positionUs);
      audioIndex = audioCountBefore(videoTimeUs(videoIndex));
    }
    int generation = ++loadGeneration;
    lock.notifyAll();
    loading = true;
    loadingFinished = false;
    continueLoadingRequested = true;
    long startUs = positionUs;
    long startVideo = videoIndex;
    long startAudio = audioIndex;
    Thread thread = new Thread(() -> load(generation, startVideo, startAudio, startUs), "ExoPlayer:Loader:ProgressiveMediaPeriod");
    thread.setDaemon(true);
    thread.start();
  }

  private boolean isCurrent(int generation) {
    return !released && generation == loadGeneration;
  }

  private void load(int generation, long videoIndex, long audioIndex, long startPositionUs) {
    byte[] sample = new byte[Math.max(VIDEO_SAMPLE_BYTES, AUDIO_SAMPLE_BYTES)];
    while (true) {
      DataSource dataSource = dataSourceFactory.createDataSource();
      if (transferListener != null) dataSource.addTransferListener(transferListener);
      try {
        long offset = byteOffset(videoIndex, audioIndex);
        long openedLength = dataSource.open(new DataSpec(uri, offset, C.LENGTH_UNSET));
        boolean jumpToStart = false;
        synchronized (lock) {
          if (!isCurrent(generation)) return;
          if (!prepared) {
            lengthBytes = openedLength == C.LENGTH_UNSET ? C.LENGTH_UNSET : offset + openedLength;
            seekable = lengthBytes != C.LENGTH_UNSET;
            durationUs = seekable ? durationForLength(lengthBytes) : C.TIME_UNSET;
            prepared = true;
            long duration = durationUs;
            boolean isSeekable = seekable;
            handler.post(() -> {
              if (released) return;
              listener.onSourceInfoRefreshed(duration, isSeekable, !isSeekable);
              callback.onPrepared(this);
            });
            if (seekable && startPositionUs > 0) {
              videoIndex = keyFrameIndexAtOrBefore(startPositionUs);
              audioIndex = audioCountBefore(videoTimeUs(videoIndex));
              jumpToStart = videoIndex > 0;
            } else if (startPositionUs > 0) {
              // Unseekable media is read from its start, so playback has to start there too.
              lastSeekPositionUs = 0;
              pendingDiscontinuityUs = 0;
            }
          }
        }
        if (jumpToStart) continue;
        long bytesSinceCheck = 0;
        while (true) {
          boolean video = videoTimeUs(videoIndex) <= audioTimeUs(audioIndex);
          int size = video ? VIDEO_SAMPLE_BYTES : AUDIO_SAMPLE_BYTES;
          int read = readFully(dataSource, sample, size);
          synchronized (lock) {
            if (!isCurrent(generation)) return;
            if (read > 0) {
              int track = video ? VIDEO : AUDIO;
              long timeUs = video ? videoTimeUs(videoIndex) : audioTimeUs(audioIndex);
              int flags = !video || videoIndex % KEY_FRAME_INTERVAL_FRAMES == 0 ? C.BUFFER_FLAG_KEY_FRAME : 0;
              if (trackEnabled[track]) queues[track].sampleData(timeUs, flags, sample, read);
              errorCount = 0;
              currentError = null;
            }
            if (read < size) {
              loadingFinished = true;
              loading = false;
              return;
            }
          }
          if (video) videoIndex++; else audioIndex++;
          bytesSinceCheck += size;
          if (bytesSinceCheck >= CONTINUE_LOADING_CHECK_INTERVAL_BYTES) {
            bytesSinceCheck = 0;
            synchronized (lock) {
              continueLoadingRequested = false;
              handler.post(() -> {
                if (!released) callback.onContinueLoadingRequested(this);
              });
              while (isCurrent(generation) && !continueLoadingRequested) lock.wait();
              if (!isCurrent(generation)) return;
            }
          }
        }
      } catch (IOException e) {
        long retryDelayMs;
        synchronized (lock) {
          if (!isCurrent(generation)) return;
          errorCount++;
          retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(e, errorCount));
          if (retryDelayMs == C.TIME_UNSET) {
            fatalError = e;
            loading = false;
            return;
          }
          currentError = e;
        }
        try {
          Thread.sleep(retryDelayMs);
        } catch (InterruptedException interrupted) {
          return;
        }
      } catch (InterruptedException e) {
        return;
      } finally {
        try {
          dataSource.close();
        } catch (IOException e) {
          // The load is over either way.
        }
      }
    }
  }

  /** Reads up to length bytes; fewer only at the end of the input. */
  private static int readFully(DataSource dataSource, byte[] target, int length) throws IOException {
    int total = 0;
    while (total < length) {
      int read = dataSource.read(target, total, length - total);
      if (read == C.RESULT_END_OF_INPUT) break;
      total += read;
    }
    return total;
  }

  /** The samples of one track. */
  private final class SampleStreamImpl implements SampleStream {
    final int track;
    private boolean formatRead;

    SampleStreamImpl(int track) {
      this.track = track;
    }

    @Override
    public boolean isReady() {
      synchronized (lock) {
        return !queues[track].isEmpty() || loadingFinished;
      }
    }

    @Override
    public void maybeThrowError() throws IOException {
      ProgressiveMediaPeriod.this.maybeThrowError();
    }

    @Override
    public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
      if ((readFlags & FLAG_REQUIRE_FORMAT) != 0 || !formatRead) {
        formatHolder.format = FORMATS[track];
        formatHolder.drmSession = null;
        formatRead = true;
        return C.RESULT_FORMAT_READ;
      }
      synchronized (lock) {
        SampleQueue queue = queues[track];
        SampleQueue.Sample sample = queue.peek();
        if (sample == null) {
          if (!loadingFinished) return C.RESULT_NOTHING_READ;
          buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
          return C.RESULT_BUFFER_READ;
        }
        buffer.setFlags(sample.flags);
        buffer.timeUs = sample.timeUs;
        if ((readFlags & FLAG_OMIT_SAMPLE_DATA) == 0) {
          buffer.ensureSpaceForWrite(sample.size);
          queue.copyTo(sample, buffer.data);
        }
        if ((readFlags & FLAG_PEEK) == 0) queue.discardFirst();
        return C.RESULT_BUFFER_READ;
      }
    }

    @Override
    public int skipData(long positionUs) {
      return queues[track].skipToKeyframeBefore(positionUs, C.BUFFER_FLAG_KEY_FRAME);
    }
  }
}
