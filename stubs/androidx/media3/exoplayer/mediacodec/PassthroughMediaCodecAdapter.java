/*
 * Part of the Media3 stand-in (no Media3 counterpart): the codec adapter that the stand-in's
 * DefaultMediaCodecAdapterFactory hands out. It has a fixed number of buffers like a MediaCodec;
 * a queued input buffer becomes an output buffer with the same time and flags. There is no real
 * decoding: a video access unit comes out as it went in, and an audio access unit comes out as
 * 1024 frames of 16-bit PCM in the configured channel count, where each sample is the next byte of
 * the access unit (cycling), centred on zero. The output format (raw video of the configured
 * size, or 16-bit PCM) is announced once before the first output buffer.
 */
package androidx.media3.exoplayer.mediacodec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import androidx.media3.common.MimeTypes;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

final class PassthroughMediaCodecAdapter implements MediaCodecAdapter {
  private static final int BUFFER_COUNT = 8;
  private static final int DEFAULT_INPUT_BUFFER_SIZE = 256 * 1024;
  private static final int AUDIO_FRAMES_PER_ACCESS_UNIT = 1024;

  private final boolean audio;
  private final MediaFormat outputFormat;
  private final int channelCount;
  private final ByteBuffer[] inputBuffers = new ByteBuffer[BUFFER_COUNT];
  private final ByteBuffer[] outputBuffers = new ByteBuffer[BUFFER_COUNT];
  private final MediaCodec.BufferInfo[] outputInfos = new MediaCodec.BufferInfo[BUFFER_COUNT];
  private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();
  private final ArrayDeque<Integer> pendingOutputs = new ArrayDeque<>();
  private boolean outputFormatAnnounced;

  PassthroughMediaCodecAdapter(Configuration configuration) {
    MediaFormat input = configuration.mediaFormat;
    String mimeType = input.getString(MediaFormat.KEY_MIME);
    audio = MimeTypes.isAudio(mimeType);
    int inputSize = input.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
        ? Math.max(input.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), DEFAULT_INPUT_BUFFER_SIZE)
        : DEFAULT_INPUT_BUFFER_SIZE;
    if (audio) {
      int sampleRate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      channelCount = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      outputFormat = MediaFormat.createAudioFormat(MimeTypes.AUDIO_RAW, sampleRate, channelCount);
      outputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    } else {
      channelCount = 0;
      outputFormat = MediaFormat.createVideoFormat(MimeTypes.VIDEO_RAW,
          input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT));
    }
    for (int i = 0; i < BUFFER_COUNT; i++) {
      inputBuffers[i] = ByteBuffer.allocateDirect(inputSize).order(ByteOrder.nativeOrder());
      outputInfos[i] = new MediaCodec.BufferInfo();
      freeInputs.add(i);
    }
  }

  @Override
  public int dequeueInputBufferIndex() {
    Integer index = freeInputs.pollFirst();
    return index == null ? MediaCodec.INFO_TRY_AGAIN_LATER : index;
  }

  @Override
  public int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo) {
    if (pendingOutputs.isEmpty()) return MediaCodec.INFO_TRY_AGAIN_LATER;
    if (!outputFormatAnnounced) {
      outputFormatAnnounced = true;
      return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    }
    int index = pendingOutputs.pollFirst();
    MediaCodec.BufferInfo info = outputInfos[index];
    bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
    return index;
  }

  @Override
  public MediaFormat getOutputFormat() {
    return outputFormat;
  }

  @Override
  public ByteBuffer getInputBuffer(int index) {
    return inputBuffers[index];
  }

  @Override
  public ByteBuffer getOutputBuffer(int index) {
    ByteBuffer output = outputBuffers[index].duplicate().order(ByteOrder.nativeOrder());
    output.position(outputInfos[index].offset);
    output.limit(outputInfos[index].offset + outputInfos[index].size);
    return output;
  }

  @Override
  public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
    ByteBuffer input = inputBuffers[index];
    ByteBuffer output;
    if (audio && size > 0) {
      output = decodeAudio(input, offset, size, outputBuffers[index]);
    } else {
      output = ensureCapacity(outputBuffers[index], size);
      ByteBuffer source = input.duplicate();
      source.limit(offset + size).position(offset);
      output.put(source);
    }
    outputBuffers[index] = output;
    outputInfos[index].set(0, output.position(), presentationTimeUs, flags);
    pendingOutputs.addLast(index);
  }

  private ByteBuffer decodeAudio(ByteBuffer input, int offset, int size, ByteBuffer target) {
    int samples = AUDIO_FRAMES_PER_ACCESS_UNIT * Math.max(channelCount, 1);
    ByteBuffer output = ensureCapacity(target, samples * 2);
    for (int i = 0; i < samples; i++) {
      int value = (input.get(offset + i % size) & 0xFF) - 128;
      output.putShort((short) (value << 7));
    }
    return output;
  }

  private static ByteBuffer ensureCapacity(ByteBuffer buffer, int size) {
    if (buffer == null || buffer.capacity() < size) {
      return ByteBuffer.allocateDirect(Math.max(size, 1)).order(ByteOrder.nativeOrder());
    }
    buffer.clear();
    return buffer;
  }

  @Override
  public void releaseOutputBuffer(int index, boolean render) {
    freeInputs.addLast(index);
  }

  @Override
  public void releaseOutputBuffer(int index, long renderTimeStampNs) {
    freeInputs.addLast(index);
  }

  @Override
  public void flush() {
    pendingOutputs.clear();
    freeInputs.clear();
    for (int i = 0; i < BUFFER_COUNT; i++) freeInputs.add(i);
  }

  @Override
  public void release() {
    pendingOutputs.clear();
    freeInputs.clear();
  }

  @Override
  public void setOutputSurface(Surface surface) {}

  @Override
  public void setVideoScalingMode(int scalingMode) {}
}
