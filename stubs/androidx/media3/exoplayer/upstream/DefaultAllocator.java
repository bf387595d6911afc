/*
 * Stand-in for androidx.media3.exoplayer.upstream.DefaultAllocator (Media3): an Allocator of
 * equal blocks that reuses released ones. Used from the loading and the playback thread.
 */
package androidx.media3.exoplayer.upstream;

import java.util.ArrayDeque;

public final class DefaultAllocator implements Allocator {
  private final int individualAllocationSize;
  private final ArrayDeque<Allocation> available = new ArrayDeque<>();
  private int allocatedCount;

  public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    this.individualAllocationSize = individualAllocationSize;
  }

  @Override
  public synchronized Allocation allocate() {
    allocatedCount++;
    Allocation allocation = available.pollFirst();
    return allocation != null ? allocation : new Allocation(new byte[individualAllocationSize], 0);
  }

  @Override
  public synchronized void release(Allocation allocation) {
    allocatedCount--;
    available.addLast(allocation);
  }

  /** Drops the released blocks that are kept for reuse. */
  public synchronized void trim() {
    available.clear();
  }

  @Override
  public synchronized int getTotalBytesAllocated() {
    return allocatedCount * individualAllocationSize;
  }

  @Override
  public int getIndividualAllocationLength() {
    return individualAllocationSize;
  }
}
