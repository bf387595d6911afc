/*
 * Stand-in for androidx.media3.exoplayer.upstream.Allocator (Media3): hands out the fixed-size
 * memory blocks that media periods keep loaded samples in, and counts what is in use.
 */
package androidx.media3.exoplayer.upstream;

public interface Allocator {
  Allocation allocate();

  void release(Allocation allocation);

  /** Bytes currently handed out. */
  int getTotalBytesAllocated();

  int getIndividualAllocationLength();
}
