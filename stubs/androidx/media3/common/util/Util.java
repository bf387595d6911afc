/*
 * Stand-in for androidx.media3.common.util.Util (Media3): the helpers the project and the
 * player stand-in call (display mode size, PCM encoding facts, time conversions, loopers).
 */
package androidx.media3.common.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.os.Looper;
import android.view.Display;
import androidx.media3.common.C;

public final class Util {
  private Util() {}

  /** Physical size of the current mode of the default display. */
  public static Point getCurrentDisplayModeSize(Context context) {
    DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    if (display == null) {
      return new Point(context.getResources().getDisplayMetrics().widthPixels,
          context.getResources().getDisplayMetrics().heightPixels);
    }
    return getCurrentDisplayModeSize(context, display);
  }

  /** Physical size of display's current mode, or its real size when the mode gives none. */
  public static Point getCurrentDisplayModeSize(Context context, Display display) {
    Display.Mode mode = display.getMode();
    if (mode != null && mode.getPhysicalWidth() > 0 && mode.getPhysicalHeight() > 0) {
      return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }
    Point size = new Point();
    display.getRealSize(size);
    return size;
  }

  public static boolean isEncodingLinearPcm(int encoding) {
    return encoding == C.ENCODING_PCM_8BIT || encoding == C.ENCODING_PCM_16BIT
        || encoding == C.ENCODING_PCM_24BIT || encoding == C.ENCODING_PCM_32BIT
        || encoding == C.ENCODING_PCM_FLOAT;
  }

  /** Bytes per sample of a linear PCM encoding. */
  public static int getByteDepth(int pcmEncoding) {
    switch (pcmEncoding) {
      case C.ENCODING_PCM_8BIT: return 1;
      case C.ENCODING_PCM_16BIT: return 2;
      case C.ENCODING_PCM_24BIT: return 3;
      case C.ENCODING_PCM_32BIT:
      case C.ENCODING_PCM_FLOAT: return 4;
      default: throw new IllegalArgumentException("Not PCM: " + pcmEncoding);
    }
  }

  public static int getPcmFrameSize(int pcmEncoding, int channelCount) {
    return getByteDepth(pcmEncoding) * channelCount;
  }

  /** The AudioFormat channel mask for a channel count, or AudioFormat.CHANNEL_INVALID. */
  public static int getAudioTrackChannelConfig(int channelCount) {
    switch (channelCount) {
      case 1: return AudioFormat.CHANNEL_OUT_MONO;
      case 2: return AudioFormat.CHANNEL_OUT_STEREO;
      case 4: return AudioFormat.CHANNEL_OUT_QUAD;
      case 6: return AudioFormat.CHANNEL_OUT_5POINT1;
      case 8: return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
      default: return AudioFormat.CHANNEL_INVALID;
    }
  }

  public static long usToMs(long timeUs) {
    return timeUs == C.TIME_UNSET || timeUs == C.TIME_END_OF_SOURCE ? timeUs : timeUs / 1000;
  }

  public static long msToUs(long timeMs) {
    return timeMs == C.TIME_UNSET || timeMs == C.TIME_END_OF_SOURCE ? timeMs : timeMs * 1000;
  }

  public static Looper getCurrentOrMainLooper() {
    Looper looper = Looper.myLooper();
    return looper != null ? looper : Looper.getMainLooper();
  }
}
