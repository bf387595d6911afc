/*
 * Stand-in for androidx.media3.common.MediaItem (Media3): what to play (a URI) and an app tag
 * that comes back with the item in the player's timeline.
 */
package androidx.media3.common;

import android.net.Uri;
import java.util.Objects;

public final class MediaItem {
  public static final MediaItem EMPTY = new Builder().build();

  /** The URI and tag; null for an item without a URI. */
  public final LocalConfiguration localConfiguration;

  private MediaItem(LocalConfiguration localConfiguration) {
    this.localConfiguration = localConfiguration;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MediaItem)) return false;
    MediaItem other = (MediaItem) o;
    // Compares only the URI and tag. Media3 also compares the media id, the metadata, and the
    // clipping and live settings.
    return Objects.equals(localConfiguration, other.localConfiguration);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(localConfiguration);
  }

  public static final class LocalConfiguration {
    public final Uri uri;
    public final Object tag;

    private LocalConfiguration(Uri uri, Object tag) {
      this.uri = uri;
      this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof LocalConfiguration)) return false;
      LocalConfiguration other = (LocalConfiguration) o;
      return uri.equals(other.uri) && Objects.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
      return Objects.hash(uri, tag);
    }
  }

  public static final class Builder {
    private Uri uri;
    private Object tag;

    public Builder setUri(String uri) { return setUri(uri == null ? null : Uri.parse(uri)); }
    public Builder setUri(Uri uri) { this.uri = uri; return this; }
    public Builder setTag(Object tag) { this.tag = tag; return this; }

    public MediaItem build() {
      LocalConfiguration local = uri == null ? null : new LocalConfiguration(uri, tag);
      return new MediaItem(local);
    }
  }
}
