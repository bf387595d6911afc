/*
 * Stand-in for androidx.media3.common.text.CueGroup (Media3): the subtitle cues shown at one time.
 */
package androidx.media3.common.text;

import java.util.Collections;
import java.util.List;

public final class CueGroup {
  public final List<Cue> cues;
  public final long presentationTimeUs;

  public CueGroup(List<Cue> cues, long presentationTimeUs) {
    this.cues = Collections.unmodifiableList(cues);
    this.presentationTimeUs = presentationTimeUs;
  }
}
