/*
 * Stand-in for androidx.media3.common.Metadata (Media3): only its Entry type, which muxer
 * metadata such as Mp4OrientationData implements.
 */
package androidx.media3.common;

public final class Metadata {
  private Metadata() {}

  /** One metadata entry. */
  public interface Entry {}
}
