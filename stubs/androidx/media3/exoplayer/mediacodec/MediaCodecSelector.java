/*
 * Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecSelector (Media3): chooses, in
 * order of preference, the decoders a renderer may use for a MIME type.
 */
package androidx.media3.exoplayer.mediacodec;

import java.util.List;

public interface MediaCodecSelector {
  /** The device's decoders, as MediaCodecUtil lists them. */
  MediaCodecSelector DEFAULT = MediaCodecUtil::getDecoderInfos;

  List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
      throws MediaCodecUtil.DecoderQueryException;
}
