/*
 * Stand-in for androidx.media3.exoplayer.DecoderReuseEvaluation (Media3): whether a decoder set up
 * for oldFormat can go on with newFormat, reported with each input format change.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public final class DecoderReuseEvaluation {
  public static final int REUSE_RESULT_NO = 0;
  public static final int REUSE_RESULT_YES_WITHOUT_RECONFIGURATION = 3;

  public static final int DISCARD_REASON_MIME_TYPE_CHANGED = 1 << 1;
  public static final int DISCARD_REASON_INITIALIZATION_DATA_CHANGED = 1 << 3;
  public static final int DISCARD_REASON_VIDEO_RESOLUTION_CHANGED = 1 << 9;
  public static final int DISCARD_REASON_AUDIO_SAMPLE_RATE_CHANGED = 1 << 12;
  public static final int DISCARD_REASON_AUDIO_CHANNEL_COUNT_CHANGED = 1 << 13;

  public final String decoderName;
  public final Format oldFormat;
  public final Format newFormat;
  public final int result;
  public final int discardReasons;

  /**
   * This stub checks nothing, while Media3's constructor rejects a result other than
   * REUSE_RESULT_NO that comes with nonzero discardReasons.
   */
  public DecoderReuseEvaluation(String decoderName, Format oldFormat, Format newFormat, int result, int discardReasons) {
    this.decoderName = decoderName;
    this.oldFormat = oldFormat;
    this.newFormat = newFormat;
    this.result = result;
    this.discardReasons = discardReasons;
  }
}
