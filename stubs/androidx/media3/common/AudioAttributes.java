/*
 * Stand-in for androidx.media3.common.AudioAttributes (Media3): usage and content type of the
 * player's sound, turned into the platform's android.media.AudioAttributes for the AudioTrack
 * and for audio focus.
 */
package androidx.media3.common;

public final class AudioAttributes {
  public static final AudioAttributes DEFAULT = new Builder().build();

  public final int contentType;
  public final int flags;
  public final int usage;

  private AudioAttributes(int contentType, int flags, int usage) {
    this.contentType = contentType;
    this.flags = flags;
    this.usage = usage;
  }

  /** The same attributes as platform attributes. */
  public android.media.AudioAttributes getPlatformAudioAttributes() {
    // Builds a new platform object on every call from these three fields only; Media3 caches it
    // and also sets the allowed capture policy and spatialization behavior on newer API levels.
    return new android.media.AudioAttributes.Builder()
        .setContentType(contentType)
        .setFlags(flags)
        .setUsage(usage)
        .build();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AudioAttributes && ((AudioAttributes) o).contentType == contentType
        && ((AudioAttributes) o).flags == flags && ((AudioAttributes) o).usage == usage;
  }

  @Override
  public int hashCode() {
    return (31 * contentType + flags) * 31 + usage;
  }

  public static final class Builder {
    private int contentType = 0;
    private int flags = 0;
    private int usage = C.USAGE_MEDIA;

    public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
    public Builder setFlags(int flags) { this.flags = flags; return this; }
    public Builder setUsage(int usage) { this.usage = usage; return this; }

    public AudioAttributes build() {
      return new AudioAttributes(contentType, flags, usage);
    }
  }
}
