/*
 * Stand-in for androidx.media3.exoplayer.video.VideoFrameMetadataListener (Media3): hears each
 * video frame right before it is rendered.
 */
package androidx.media3.exoplayer.video;

import android.media.MediaFormat;
import androidx.media3.common.Format;

public interface VideoFrameMetadataListener {
  /**
   * presentationTimeUs is the frame's time, releaseTimeNs when it is shown (System.nanoTime),
   * format the format of the output frame and mediaFormat the codec's output format, if any.
   */
  void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}
