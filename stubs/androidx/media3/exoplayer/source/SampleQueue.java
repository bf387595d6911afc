/*
 * Stand-in for androidx.media3.exoplayer.source.SampleQueue (Media3): the loaded, not yet read
 * samples of one track. Sample bytes are written one after another into blocks from the period's
 * Allocator; a block goes back to the allocator once every sample in it has been read. Written by
 * the loading thread and read by the playback thread, so every method is synchronized.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.exoplayer.upstream.Allocation;
import androidx.media3.exoplayer.upstream.Allocator;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

final class SampleQueue {
  /** A queued sample: time, C.BUFFER_FLAG_* flags, size and where its bytes start. */
  static final class Sample {
    final long timeUs;
    final int flags;
    final int size;
    final long offset;

    Sample(long timeUs, int flags, int size, long offset) {
      this.timeUs = timeUs;
      this.flags = flags;
      this.size = size;
      this.offset = offset;
    }
  }

  private final Allocator allocator;
  private final int allocationLength;
  private final ArrayList<Allocation> allocations = new ArrayList<>();
  private final ArrayDeque<Sample> samples = new ArrayDeque<>();
  /** Absolute byte offset of allocations.get(0), and where the next sample byte goes. */
  private long firstAllocationOffset;
  private long writeOffset;
  private long largestQueuedTimestampUs = Long.MIN_VALUE;

  SampleQueue(Allocator allocator) {
    this.allocator = allocator;
    this.allocationLength = allocator.getIndividualAllocationLength();
  }

  synchronized void sampleData(long timeUs, int flags, byte[] data, int length) {
    samples.addLast(new Sample(timeUs, flags, length, writeOffset));
    int written = 0;
    while (written < length) {
      int index = (int) ((writeOffset - firstAllocationOffset) / allocationLength);
      int inBlock = (int) ((writeOffset - firstAllocationOffset) % allocationLength);
      if (index == allocations.size()) allocations.add(allocator.allocate());
      Allocation block = allocations.get(index);
      int count = Math.min(length - written, allocationLength - inBlock);
      System.arraycopy(data, written, block.data, block.offset + inBlock, count);
      written += count;
      writeOffset += count;
    }
    largestQueuedTimestampUs = Math.max(largestQueuedTimestampUs, timeUs);
  }

  synchronized Sample peek() {
    return samples.peekFirst();
  }

  /** Copies sample's bytes into target at its position. */
  synchronized void copyTo(Sample sample, ByteBuffer target) {
    long offset = sample.offset;
    int left = sample.size;
    while (left > 0) {
      int index = (int) ((offset - firstAllocationOffset) / allocationLength);
      int inBlock = (int) ((offset - firstAllocationOffset) % allocationLength);
      Allocation block = allocations.get(index);
      int count = Math.min(left, allocationLength - inBlock);
      target.put(block.data, block.offset + inBlock, count);
      offset += count;
      left -= count;
    }
  }

  /** Removes the first sample and gives back the blocks no queued sample uses any more. */
  synchronized void discardFirst() {
    samples.pollFirst();
    Sample next = samples.peekFirst();
    long keepFrom = next == null ? writeOffset : next.offset;
    while (!allocations.isEmpty() && firstAllocationOffset + allocationLength <= keepFrom) {
      allocator.release(allocations.remove(0));
      firstAllocationOffset += allocationLength;
    }
  }

  /**
   * Discards samples so that reading starts at the last key frame at or before timeUs; returns how
   * many were discarded (0 when there is no such key frame).
   */
  synchronized int skipToKeyframeBefore(long timeUs, int keyFrameFlag) {
    int index = 0;
    int keyIndex = -1;
    for (Sample sample : samples) {
      if (sample.timeUs > timeUs) break;
      if ((sample.flags & keyFrameFlag) != 0) keyIndex = index;
      index++;
    }
    for (int i = 0; i < keyIndex; i++) discardFirst();
    return Math.max(keyIndex, 0);
  }

  synchronized boolean isEmpty() {
    return samples.isEmpty();
  }

  /** Largest timestamp queued since the last clear, or Long.MIN_VALUE. */
  synchronized long getLargestQueuedTimestampUs() {
    return largestQueuedTimestampUs;
  }

  synchronized void clear() {
    samples.clear();
    for (Allocation allocation : allocations) allocator.release(allocation);
    allocations.clear();
    firstAllocationOffset = 0;
    writeOffset = 0;
    largestQueuedTimestampUs = Long.MIN_VALUE;
  }
}
