/*
 * Stand-in for androidx.media3.exoplayer.RendererCapabilities (Media3): what a renderer can play,
 * asked by the track selector.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public interface RendererCapabilities {
  /** Bits of a supportsFormat result that hold the C.FORMAT_* value. */
  int FORMAT_SUPPORT_MASK = 0b111;

  String getName();

  int getTrackType();

  /** C.FORMAT_* support for format (in the FORMAT_SUPPORT_MASK bits). */
  int supportsFormat(Format format) throws ExoPlaybackException;
}
