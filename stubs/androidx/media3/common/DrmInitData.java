/*
 * Stand-in for androidx.media3.common.DrmInitData (Media3): the DRM scheme data a protected
 * format carries. The sources of this stand-in never produce protected formats, so callers only
 * ever test it against null.
 */
package androidx.media3.common;

import java.util.Objects;

public final class DrmInitData {
  /** The protection scheme, for example "cenc", or null if unknown. */
  public final String schemeType;

  public DrmInitData(String schemeType) {
    this.schemeType = schemeType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DrmInitData && Objects.equals(schemeType, ((DrmInitData) o).schemeType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(schemeType);
  }
}
