/*
 * Stand-in for androidx.media3.exoplayer.DecoderCounters (Media3): running totals of a renderer's
 * decoder, written by the renderer and read through ExoPlayer.getVideoDecoderCounters.
 */
package androidx.media3.exoplayer;

public final class DecoderCounters {
  public int decoderInitCount;
  public int decoderReleaseCount;
  public int queuedInputBufferCount;
  public int skippedInputBufferCount;
  public int renderedOutputBufferCount;
  public int skippedOutputBufferCount;
  public int droppedBufferCount;

  /**
   * Makes the latest values written by the playback thread visible to the calling thread. Writers
   * and readers both synchronize on this object.
   */
  public synchronized void ensureUpdated() {}
}
