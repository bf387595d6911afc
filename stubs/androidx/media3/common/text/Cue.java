/*
 * Stand-in for androidx.media3.common.text.Cue (Media3): one subtitle cue; only its text is kept.
 */
package androidx.media3.common.text;

public final class Cue {
  public final CharSequence text;

  public Cue(CharSequence text) {
    this.text = text;
  }
}
