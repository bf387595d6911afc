/*
 * Stand-in for androidx.media3.exoplayer.audio.AudioCapabilities (Media3): the encodings and
 * channel count the audio output takes, read from the sticky HDMI audio plug broadcast. Without a
 * plugged HDMI output it is plain 16-bit PCM with up to 8 channels.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import java.util.Arrays;

public final class AudioCapabilities {
  private static final int DEFAULT_MAX_CHANNEL_COUNT = 8;

  public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES =
      new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, DEFAULT_MAX_CHANNEL_COUNT);

  private final int[] supportedEncodings;
  private final int maxChannelCount;

  public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
    this.supportedEncodings = supportedEncodings == null ? new int[0] : supportedEncodings.clone();
    Arrays.sort(this.supportedEncodings);
    this.maxChannelCount = maxChannelCount;
  }

  public static AudioCapabilities getCapabilities(Context context) {
    Intent intent = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
      return DEFAULT_AUDIO_CAPABILITIES;
    }
    return new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
        intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, DEFAULT_MAX_CHANNEL_COUNT));
  }

  public boolean supportsEncoding(int encoding) {
    return Arrays.binarySearch(supportedEncodings, encoding) >= 0;
  }

  public int getMaxChannelCount() {
    return maxChannelCount;
  }
}
