/*
 * Tracks a cap that every sample call returns, with AUTO meaning no cap. A limited sample, or
 * three penalties in a row, lowers the cap to adviced when adviced is positive and below
 * sessionTarget. 120 straight pings above 1200 lift it back to AUTO.
 */
package com.renrelix.native_video_player;

final class NovaLiveReserve {
  static final int AUTO = Integer.MAX_VALUE;
  private int risk;
  private int stable;
  private int limit = AUTO;
  private long previous = -1L;

  public NovaLiveReserve() {}

  public int sample(long ping, long serverBytes, int sessionTarget, int adviced, boolean limited) {
    boolean slow = previous >= 0 && ping < previous;
    previous = ping;
    boolean penalty = !limited && ping < 4_500L && slow && serverBytes > 0 && sessionTarget > 0 && serverBytes < sessionTarget * 1.15;
    risk = penalty ? risk + 1 : 0;
    if (limited || risk >= 3) {
      if (adviced > 0 && adviced < sessionTarget) limit = Math.min(limit, adviced);
      risk = 0;
      stable = 0;
    } else if (limit != AUTO) {
      stable = ping > 1_200L ? stable + 1 : 0;
      // The early release needs 60 such pings, a ping of at least 6000 and serverBytes above 1.6
      // times the cap; for example, a cap of 1000 and 1700 bytes qualifies.
      if (stable >= 120 || (stable >= 60 && ping >= 6_000L && serverBytes > limit * 1.60)) {
        limit = AUTO;
        stable = 0;
      }
    }
    return limit;
  }
}
