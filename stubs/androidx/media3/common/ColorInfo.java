/*
 * Stand-in for androidx.media3.common.ColorInfo (Media3): a video format's colour space, range
 * and transfer, with the HDR test the project uses.
 */
package androidx.media3.common;

import java.util.Arrays;
import java.util.Objects;

public final class ColorInfo {
  public final int colorSpace;
  public final int colorRange;
  public final int colorTransfer;
  public final byte[] hdrStaticInfo;

  public ColorInfo(int colorSpace, int colorRange, int colorTransfer, byte[] hdrStaticInfo) {
    this.colorSpace = colorSpace;
    this.colorRange = colorRange;
    this.colorTransfer = colorTransfer;
    this.hdrStaticInfo = hdrStaticInfo;
  }

  /** True for the HDR transfers, PQ (ST 2084) and HLG; false for null. */
  public static boolean isTransferHdr(ColorInfo colorInfo) {
    return colorInfo != null
        && (colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG
            || colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ColorInfo)) return false;
    ColorInfo c = (ColorInfo) o;
    return colorSpace == c.colorSpace && colorRange == c.colorRange
        && colorTransfer == c.colorTransfer && Arrays.equals(hdrStaticInfo, c.hdrStaticInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(colorSpace, colorRange, colorTransfer);
  }

  @Override
  public String toString() {
    return "ColorInfo(" + colorSpace + ", " + colorRange + ", " + colorTransfer + ")";
  }
}
