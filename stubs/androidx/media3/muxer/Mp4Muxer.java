/*
 * Stand-in for androidx.media3.muxer.Mp4Muxer (Media3): writes an MP4 file to the output stream
 * with its own box writer, as Media3's muxer does (the platform MediaMuxer is not used: under
 * Robolectric it only copies the raw sample bytes into the file). The file is ftyp, then one mdat
 * that receives each sample as it is written, then on close the moov with one trak per track
 * (H.264 as avc1 with avcC from the SPS and PPS, AAC as mp4a with esds), each sample its own
 * chunk. Sample durations come from the differences between successive sample times, so samples
 * are expected in presentation order (no B-frame reordering); a track whose first sample comes
 * later than time zero starts with an empty edit. The rotation from Mp4OrientationData goes into
 * the video tkhd matrix. Samples are written as they come, so the sample copy and batching
 * settings change nothing here.
 */
package androidx.media3.muxer;

import android.media.MediaCodec;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.container.Mp4OrientationData;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Mp4Muxer implements Muxer {
  private static final int MOVIE_TIMESCALE = 1000;
  private static final int VIDEO_TIMESCALE = 90_000;
  private static final int MDAT_HEADER_SIZE = 16;

  public static final class Builder {
    private final FileOutputStream outputStream;

    public Builder(FileOutputStream outputStream) {
      this.outputStream = outputStream;
    }

    public Builder setSampleCopyEnabled(boolean enabled) {
      return this;
    }

    public Builder setSampleBatchingEnabled(boolean enabled) {
      return this;
    }

    public Mp4Muxer build() {
      return new Mp4Muxer(outputStream.getChannel());
    }
  }

  private static final class Track implements TrackToken {
    final int id;
    final Format format;
    final boolean video;
    final int timescale;
    final List<long[]> samples = new ArrayList<>(); // {file offset, size, time in us, sync 0/1}

    Track(int id, Format format) {
      this.id = id;
      this.format = format;
      this.video = MimeTypes.isVideo(format.sampleMimeType);
      this.timescale = video ? VIDEO_TIMESCALE : format.sampleRate;
    }

    long units(long timeUs) {
      return (timeUs * timescale + 500_000) / 1_000_000;
    }
  }

  private final FileChannel channel;
  private final List<Track> tracks = new ArrayList<>();
  private int orientation;
  private long mdatStart = -1;
  private long position;
  private boolean closed;

  private Mp4Muxer(FileChannel channel) {
    this.channel = channel;
  }

  @Override
  public TrackToken addTrack(Format format) throws MuxerException {
    // Only H.264 video and AAC audio are accepted by this stub; any other MIME type throws
    // IllegalArgumentException. Media3's Mp4Muxer also takes further formats, such as H.265 and
    // AV1.
    if (!MimeTypes.VIDEO_H264.equals(format.sampleMimeType) && !MimeTypes.AUDIO_AAC.equals(format.sampleMimeType)) {
      throw new IllegalArgumentException("Unsupported MIME type: " + format.sampleMimeType);
    }
    if (mdatStart >= 0) throw new MuxerException("Tracks must be added before samples", null);
    Track track = new Track(tracks.size() + 1, format);
    tracks.add(track);
    return track;
  }

  @Override
  public void addMetadataEntry(Metadata.Entry metadataEntry) {
    // Only the orientation is kept by this stub; every other metadata entry is dropped without
    // error. Media3's Mp4Muxer writes supported kinds, such as location, into the file.
    if (metadataEntry instanceof Mp4OrientationData) orientation = ((Mp4OrientationData) metadataEntry).orientation;
  }

  @Override
  public void writeSampleData(TrackToken trackToken, ByteBuffer data, MediaCodec.BufferInfo bufferInfo)
      throws MuxerException {
    Track track = (Track) trackToken;
    try {
      if (mdatStart < 0) startFile();
      int size = data.remaining();
      long offset = position;
      write(data);
      boolean sync = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
      track.samples.add(new long[] {offset, size, bufferInfo.presentationTimeUs, sync ? 1 : 0});
    } catch (IOException e) {
      throw new MuxerException("Failed to write sample", e);
    }
  }

  @Override
  public void close() throws MuxerException {
    if (closed) return;
    closed = true;
    try {
      if (mdatStart < 0) startFile();
      long mdatSize = position - mdatStart;
      ByteBuffer size = ByteBuffer.allocate(8).putLong(0, mdatSize);
      channel.write(size, mdatStart + 8);
      channel.position(position);
      write(ByteBuffer.wrap(moov()));
      // The channel is forced to disk but left open by this stub. Media3's Mp4Muxer closes the
      // output stream when the muxer is closed.
      channel.force(false);
    } catch (IOException e) {
      throw new MuxerException("Failed to finish the MP4 file", e);
    }
  }

  private void startFile() throws IOException {
    Box ftyp = new Box();
    ftyp.fourcc("isom").u32(0x200).fourcc("isom").fourcc("iso2").fourcc("avc1").fourcc("mp41");
    position = channel.position();
    write(ByteBuffer.wrap(ftyp.toBox("ftyp")));
    mdatStart = position;
    ByteBuffer header = ByteBuffer.allocate(MDAT_HEADER_SIZE);
    header.putInt(1).put("mdat".getBytes(StandardCharsets.US_ASCII)).putLong(MDAT_HEADER_SIZE).flip();
    write(header);
  }

  private void write(ByteBuffer data) throws IOException {
    while (data.hasRemaining()) position += channel.write(data);
  }

  // Boxes.

  private byte[] moov() throws IOException {
    long movieDurationMs = 0;
    for (Track track : tracks) movieDurationMs = Math.max(movieDurationMs, durationUs(track) / 1000);
    Box mvhd = new Box().u32(0).u32(0).u32(0).u32(MOVIE_TIMESCALE).u32(movieDurationMs).u32(0x00010000)
        .u16(0x0100).zeros(10).matrix(0).zeros(24).u32(tracks.size() + 1);
    Box moov = new Box().box("mvhd", mvhd);
    for (Track track : tracks) moov.box("trak", trak(track));
    return moov.toBox("moov");
  }

  private static long durationUs(Track track) {
    if (track.samples.isEmpty()) return 0;
    long[] durations = sampleDurations(track);
    long total = 0;
    for (long d : durations) total += d;
    return track.samples.get(0)[2] + total * 1_000_000 / track.timescale;
  }

  /** Duration of each sample in track timescale units, from successive sample times. */
  private static long[] sampleDurations(Track track) {
    int count = track.samples.size();
    long[] durations = new long[count];
    for (int i = 0; i + 1 < count; i++) {
      durations[i] = Math.max(0, track.units(track.samples.get(i + 1)[2]) - track.units(track.samples.get(i)[2]));
    }
    if (count > 1) durations[count - 1] = durations[count - 2];
    return durations;
  }

  private Box trak(Track track) throws IOException {
    long trackDurationMs = durationUs(track) / 1000;
    Box tkhd = new Box().u32(0x000007).u32(0).u32(0).u32(track.id).u32(0).u32(trackDurationMs).zeros(8)
        .u16(0).u16(0).u16(track.video ? 0 : 0x0100).u16(0).matrix(track.video ? orientation : 0)
        .u32(track.video ? Math.max(track.format.width, 0) << 16 : 0)
        .u32(track.video ? Math.max(track.format.height, 0) << 16 : 0);
    long[] durations = sampleDurations(track);
    long mediaDuration = 0;
    for (long d : durations) mediaDuration += d;
    Box mdhd = new Box().u32(0).u32(0).u32(0).u32(track.timescale).u32(mediaDuration).u16(0x55C4).u16(0);
    Box hdlr = new Box().u32(0).u32(0).fourcc(track.video ? "vide" : "soun").zeros(12)
        .bytes((track.video ? "VideoHandler" : "SoundHandler").getBytes(StandardCharsets.US_ASCII)).u8(0);
    Box mediaHeader = track.video ? new Box().u32(1).zeros(8) : new Box().u32(0).zeros(4);
    Box dref = new Box().u32(0).u32(1).box("url ", new Box().u32(1));
    Box minf = new Box()
        .box(track.video ? "vmhd" : "smhd", mediaHeader)
        .box("dinf", new Box().box("dref", dref))
        .box("stbl", stbl(track, durations));
    Box mdia = new Box().box("mdhd", mdhd).box("hdlr", hdlr).box("minf", minf);
    Box trak = new Box().box("tkhd", tkhd);
    long startMs = track.samples.isEmpty() ? 0 : track.samples.get(0)[2] / 1000;
    if (startMs > 0) {
      // An empty edit delays the track's first sample to its time.
      Box elst = new Box().u32(0).u32(2)
          .u32(startMs).u32(-1).u32(0x00010000)
          .u32(trackDurationMs - startMs).u32(0).u32(0x00010000);
      trak.box("edts", new Box().box("elst", elst));
    }
    return trak.box("mdia", mdia);
  }

  private Box stbl(Track track, long[] durations) throws IOException {
    Box stsd = new Box().u32(0).u32(1);
    if (track.video) {
      stsd.box("avc1", avc1(track.format));
    } else {
      stsd.box("mp4a", mp4a(track.format));
    }
    // stts: run-length coded durations.
    Box sttsEntries = new Box();
    int runs = 0;
    for (int i = 0; i < durations.length; ) {
      int j = i;
      while (j < durations.length && durations[j] == durations[i]) j++;
      sttsEntries.u32(j - i).u32(durations[i]);
      runs++;
      i = j;
    }
    Box stts = new Box().u32(0).u32(runs).append(sttsEntries);
    Box stsz = new Box().u32(0).u32(0).u32(track.samples.size());
    Box co64 = new Box().u32(0).u32(track.samples.size());
    List<Integer> syncSamples = new ArrayList<>();
    for (int i = 0; i < track.samples.size(); i++) {
      long[] sample = track.samples.get(i);
      stsz.u32(sample[1]);
      co64.u64(sample[0]);
      if (sample[3] == 1) syncSamples.add(i + 1);
    }
    Box stsc = new Box().u32(0).u32(1).u32(1).u32(1).u32(1);
    Box stbl = new Box().box("stsd", stsd).box("stts", stts);
    if (track.video && syncSamples.size() < track.samples.size()) {
      Box stss = new Box().u32(0).u32(syncSamples.size());
      for (int sample : syncSamples) stss.u32(sample);
      stbl.box("stss", stss);
    }
    return stbl.box("stsz", stsz).box("stsc", stsc).box("co64", co64);
  }

  private static Box avc1(Format format) throws IOException {
    byte[] sps = stripStartCode(format.initializationData.size() > 0 ? format.initializationData.get(0) : new byte[0]);
    byte[] pps = stripStartCode(format.initializationData.size() > 1 ? format.initializationData.get(1) : new byte[0]);
    Box avcC = new Box().u8(1)
        .u8(sps.length > 1 ? sps[1] & 0xFF : 0)
        .u8(sps.length > 2 ? sps[2] & 0xFF : 0)
        .u8(sps.length > 3 ? sps[3] & 0xFF : 0)
        .u8(0xFF).u8(0xE1).u16(sps.length).bytes(sps)
        .u8(1).u16(pps.length).bytes(pps);
    byte[] compressorName = new byte[32];
    return new Box().zeros(6).u16(1).zeros(16)
        .u16(Math.max(format.width, 0)).u16(Math.max(format.height, 0))
        .u32(0x00480000).u32(0x00480000).u32(0).u16(1).bytes(compressorName).u16(0x0018).u16(0xFFFF)
        .box("avcC", avcC);
  }

  private static Box mp4a(Format format) throws IOException {
    byte[] audioSpecificConfig = format.initializationData.isEmpty() ? new byte[0] : format.initializationData.get(0);
    int bitrate = Math.max(format.bitrate, 0);
    Box decoderSpecificInfo = new Box().u8(0x05).u8(audioSpecificConfig.length).bytes(audioSpecificConfig);
    Box decoderConfig = new Box().u8(0x04).u8(13 + decoderSpecificInfo.size())
        .u8(0x40).u8(0x15).u8(0).u16(0).u32(bitrate).u32(bitrate).append(decoderSpecificInfo);
    Box slConfig = new Box().u8(0x06).u8(1).u8(0x02);
    Box esDescriptor = new Box().u8(0x03).u8(3 + decoderConfig.size() + slConfig.size())
        .u16(0).u8(0).append(decoderConfig).append(slConfig);
    Box esds = new Box().u32(0).append(esDescriptor);
    return new Box().zeros(6).u16(1).zeros(8)
        .u16(Math.max(format.channelCount, 0)).u16(16).u16(0).u16(0).u32((long) Math.max(format.sampleRate, 0) << 16)
        .box("esds", esds);
  }

  /** A NAL unit without its leading start code (00 00 01 or 00 00 00 01), if it has one. */
  private static byte[] stripStartCode(byte[] nal) {
    int start = 0;
    if (nal.length >= 4 && nal[0] == 0 && nal[1] == 0 && nal[2] == 0 && nal[3] == 1) start = 4;
    else if (nal.length >= 3 && nal[0] == 0 && nal[1] == 0 && nal[2] == 1) start = 3;
    return Arrays.copyOfRange(nal, start, nal.length);
  }

  /** Box contents under construction, big-endian. */
  private static final class Box {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    Box u8(int value) throws IOException { out.writeByte(value); return this; }
    Box u16(int value) throws IOException { out.writeShort(value); return this; }
    Box u32(long value) throws IOException { out.writeInt((int) value); return this; }
    Box u64(long value) throws IOException { out.writeLong(value); return this; }
    Box zeros(int count) throws IOException { out.write(new byte[count]); return this; }
    Box bytes(byte[] data) throws IOException { out.write(data); return this; }
    Box fourcc(String type) throws IOException { out.write(type.getBytes(StandardCharsets.US_ASCII)); return this; }
    Box append(Box other) throws IOException { out.write(other.bytes.toByteArray()); return this; }

    /** The 3x3 transformation matrix for a clockwise rotation in degrees. */
    Box matrix(int rotation) throws IOException {
      int one = 0x00010000;
      int minusOne = 0xFFFF0000;
      int[] m;
      switch (rotation) {
        case 90: m = new int[] {0, one, 0, minusOne, 0, 0, 0, 0, 0x40000000}; break;
        case 180: m = new int[] {minusOne, 0, 0, 0, minusOne, 0, 0, 0, 0x40000000}; break;
        case 270: m = new int[] {0, minusOne, 0, one, 0, 0, 0, 0, 0x40000000}; break;
        default: m = new int[] {one, 0, 0, 0, one, 0, 0, 0, 0x40000000}; break;
      }
      for (int value : m) out.writeInt(value);
      return this;
    }

    Box box(String type, Box content) throws IOException {
      out.write(content.toBox(type));
      return this;
    }

    int size() {
      return bytes.size();
    }

    byte[] toBox(String type) throws IOException {
      byte[] content = bytes.toByteArray();
      ByteArrayOutputStream box = new ByteArrayOutputStream(content.length + 8);
      DataOutputStream boxOut = new DataOutputStream(box);
      boxOut.writeInt(content.length + 8);
      boxOut.write(type.getBytes(StandardCharsets.US_ASCII));
      boxOut.write(content);
      return box.toByteArray();
    }
  }
}
