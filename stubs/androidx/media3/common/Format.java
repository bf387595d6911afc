/*
 * Stand-in for androidx.media3.common.Format (Media3): the immutable description of a track's
 * samples, with its Builder. Only the fields the project and the player stand-in read are kept;
 * a field that was never set holds NO_VALUE (or null).
 */
package androidx.media3.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Format {
  /** Value of a numeric field that is not set. */
  public static final int NO_VALUE = -1;

  public final String id;
  /** Never set here: the stand-in's sources give no label, role or DRM data, nor a rotation. */
  public final String label = null;
  public final String language;
  public final int roleFlags = 0;
  public final int averageBitrate;
  public final int peakBitrate;
  /** The peak bitrate when known, else the average bitrate. */
  public final int bitrate;
  public final String codecs;
  public final String sampleMimeType;
  public final int maxInputSize;
  public final List<byte[]> initializationData;
  public final DrmInitData drmInitData = null;
  public final int width;
  public final int height;
  public final float frameRate;
  public final int rotationDegrees = 0;
  public final ColorInfo colorInfo;
  public final int channelCount;
  public final int sampleRate;
  public final int pcmEncoding;

  private Format(Builder b) {
    id = b.id;
    // The language is stored exactly as given, whereas Media3 normalizes the language code at this
    // point.
    language = b.language;
    averageBitrate = b.averageBitrate;
    peakBitrate = b.peakBitrate;
    bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
    codecs = b.codecs;
    sampleMimeType = b.sampleMimeType;
    maxInputSize = b.maxInputSize;
    initializationData = b.initializationData == null
        ? Collections.<byte[]>emptyList()
        : Collections.unmodifiableList(new ArrayList<>(b.initializationData));
    width = b.width;
    height = b.height;
    frameRate = b.frameRate;
    colorInfo = b.colorInfo;
    channelCount = b.channelCount;
    sampleRate = b.sampleRate;
    pcmEncoding = b.pcmEncoding;
  }

  /** Whether both formats carry the same initialization data, byte for byte. */
  public boolean initializationDataEquals(Format other) {
    if (initializationData.size() != other.initializationData.size()) return false;
    for (int i = 0; i < initializationData.size(); i++) {
      if (!Arrays.equals(initializationData.get(i), other.initializationData.get(i))) return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Format)) return false;
    Format f = (Format) o;
    // Compares only the fields kept here. Media3 first rejects formats whose cached, nonzero hash
    // codes differ, then compares many more fields.
    return averageBitrate == f.averageBitrate && peakBitrate == f.peakBitrate
        && maxInputSize == f.maxInputSize && width == f.width && height == f.height
        && Float.compare(frameRate, f.frameRate) == 0
        && channelCount == f.channelCount && sampleRate == f.sampleRate && pcmEncoding == f.pcmEncoding
        && Objects.equals(id, f.id)
        && Objects.equals(language, f.language) && Objects.equals(codecs, f.codecs)
        && Objects.equals(sampleMimeType, f.sampleMimeType) && Objects.equals(colorInfo, f.colorInfo)
        && initializationDataEquals(f);
  }

  @Override
  public int hashCode() {
    // Recomputed on every call from a subset of the fields, whereas Media3 computes the hash code
    // once and caches it in the format.
    return Objects.hash(id, language, sampleMimeType, codecs, bitrate, width, height,
        channelCount, sampleRate);
  }

  @Override
  public String toString() {
    // Leaves out the label and container MIME type, which Media3's string includes right after the
    // id.
    return "Format(" + id + ", " + sampleMimeType + ", "
        + codecs + ", " + bitrate + ", " + language + ", [" + width + ", " + height + ", "
        + frameRate + ", " + colorInfo + "], [" + channelCount + ", " + sampleRate + "])";
  }

  /** Builds a Format; every field starts unset. */
  public static final class Builder {
    private String id;
    private String language;
    private int averageBitrate = NO_VALUE;
    private int peakBitrate = NO_VALUE;
    private String codecs;
    private String sampleMimeType;
    private int maxInputSize = NO_VALUE;
    private List<byte[]> initializationData;
    private int width = NO_VALUE;
    private int height = NO_VALUE;
    private float frameRate = NO_VALUE;
    private ColorInfo colorInfo;
    private int channelCount = NO_VALUE;
    private int sampleRate = NO_VALUE;
    private int pcmEncoding = NO_VALUE;

    public Builder() {}

    public Builder setId(String id) { this.id = id; return this; }
    public Builder setId(int id) { this.id = Integer.toString(id); return this; }
    public Builder setLanguage(String language) { this.language = language; return this; }
    public Builder setAverageBitrate(int averageBitrate) { this.averageBitrate = averageBitrate; return this; }
    public Builder setPeakBitrate(int peakBitrate) { this.peakBitrate = peakBitrate; return this; }
    public Builder setCodecs(String codecs) { this.codecs = codecs; return this; }
    public Builder setSampleMimeType(String sampleMimeType) { this.sampleMimeType = sampleMimeType; return this; }
    public Builder setMaxInputSize(int maxInputSize) { this.maxInputSize = maxInputSize; return this; }
    public Builder setInitializationData(List<byte[]> initializationData) { this.initializationData = initializationData; return this; }
    public Builder setWidth(int width) { this.width = width; return this; }
    public Builder setHeight(int height) { this.height = height; return this; }
    public Builder setFrameRate(float frameRate) { this.frameRate = frameRate; return this; }
    public Builder setColorInfo(ColorInfo colorInfo) { this.colorInfo = colorInfo; return this; }
    public Builder setChannelCount(int channelCount) { this.channelCount = channelCount; return this; }
    public Builder setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }
    public Builder setPcmEncoding(int pcmEncoding) { this.pcmEncoding = pcmEncoding; return this; }

    public Format build() {
      return new Format(this);
    }
  }
}
