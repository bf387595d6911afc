/*
 * Stand-in for androidx.media3.exoplayer.FormatHolder (Media3): receives the format (and its DRM
 * session, if any) when a SampleStream read returns C.RESULT_FORMAT_READ.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.DrmSession;

public final class FormatHolder {
  public DrmSession drmSession;
  public Format format;

  public void clear() {
    drmSession = null;
    format = null;
  }
}
