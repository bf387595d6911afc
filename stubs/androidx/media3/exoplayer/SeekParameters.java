/*
 * Stand-in for androidx.media3.exoplayer.SeekParameters (Media3): how far a seek may move from the
 * requested position to land on a sync (key frame) sample.
 */
package androidx.media3.exoplayer;

public final class SeekParameters {
  public static final SeekParameters EXACT = new SeekParameters(0, 0);
  public static final SeekParameters DEFAULT = EXACT;

  public final long toleranceBeforeUs;
  public final long toleranceAfterUs;

  public SeekParameters(long toleranceBeforeUs, long toleranceAfterUs) {
    this.toleranceBeforeUs = toleranceBeforeUs;
    this.toleranceAfterUs = toleranceAfterUs;
  }

  /**
   * The position to seek to for positionUs, given the sync samples at or before (firstSyncUs) and
   * after (secondSyncUs) it.
   */
  public long resolveSeekPositionUs(long positionUs, long firstSyncUs, long secondSyncUs) {
    if (toleranceBeforeUs == 0 && toleranceAfterUs == 0) return positionUs;
    long minPositionUs = toleranceBeforeUs >= positionUs ? 0 : positionUs - toleranceBeforeUs;
    long maxPositionUs = Long.MAX_VALUE - toleranceAfterUs < positionUs ? Long.MAX_VALUE : positionUs + toleranceAfterUs;
    boolean firstSyncInRange = minPositionUs <= firstSyncUs && firstSyncUs <= maxPositionUs;
    boolean secondSyncInRange = minPositionUs <= secondSyncUs && secondSyncUs <= maxPositionUs;
    if (firstSyncInRange && secondSyncInRange) {
      return Math.abs(firstSyncUs - positionUs) <= Math.abs(secondSyncUs - positionUs) ? firstSyncUs : secondSyncUs;
    } else if (firstSyncInRange) {
      return firstSyncUs;
    } else if (secondSyncInRange) {
      return secondSyncUs;
    }
    return minPositionUs;
  }
}
