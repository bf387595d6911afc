/*
 * Stand-in for androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider (Media3): the
 * AudioTrack buffer size: for PCM, four times the platform minimum, kept between 250 and 750 ms
 * and scaled by the highest playback speed; for passthrough, 250 ms at the stream's bitrate.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;

public class DefaultAudioTrackBufferSizeProvider implements DefaultAudioSink.AudioTrackBufferSizeProvider {
  private static final int MIN_PCM_BUFFER_DURATION_US = 250_000;
  private static final int MAX_PCM_BUFFER_DURATION_US = 750_000;
  private static final int PCM_BUFFER_MULTIPLICATION_FACTOR = 4;
  private static final int PASSTHROUGH_BUFFER_DURATION_US = 250_000;
  private static final int DEFAULT_PASSTHROUGH_BITRATE = 768_000;

  @Override
  public int getBufferSizeInBytes(int minBufferSizeInBytes, int encoding, int outputMode, int pcmFrameSize,
      int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed) {
    int bufferSize;
    if (outputMode == DefaultAudioSink.OUTPUT_MODE_PCM) {
      int target = minBufferSizeInBytes * PCM_BUFFER_MULTIPLICATION_FACTOR;
      int min = durationUsToBytes(MIN_PCM_BUFFER_DURATION_US, sampleRate, pcmFrameSize);
      int max = durationUsToBytes(MAX_PCM_BUFFER_DURATION_US, sampleRate, pcmFrameSize);
      bufferSize = Math.max(min, Math.min(target, max));
      bufferSize = Math.max(minBufferSizeInBytes, (int) (bufferSize * maxAudioTrackPlaybackSpeed));
      return (bufferSize + pcmFrameSize - 1) / pcmFrameSize * pcmFrameSize;
    }
    // When the bitrate is unknown, Media3 uses a maximum byte rate chosen per encoding; this stub
    // uses one fixed 768 kbit/s for every encoding.
    int rate = bitrate != Format.NO_VALUE ? bitrate : DEFAULT_PASSTHROUGH_BITRATE;
    bufferSize = (int) ((long) PASSTHROUGH_BUFFER_DURATION_US * rate / 8 / 1_000_000);
    return Math.max(minBufferSizeInBytes, bufferSize);
  }

  private static int durationUsToBytes(int durationUs, int sampleRate, int frameSize) {
    return (int) ((long) durationUs * sampleRate * frameSize / 1_000_000);
  }
}
