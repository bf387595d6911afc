/*
 * Stand-in for androidx.media3.common.GlTextureInfo (Media3): a GL texture with its framebuffer,
 * renderbuffer and size, as passed between the shader programs of the video effect chain.
 */
package androidx.media3.common;

public final class GlTextureInfo {
  public final int texId;
  public final int fboId;
  public final int rboId;
  public final int width;
  public final int height;

  public GlTextureInfo(int texId, int fboId, int rboId, int width, int height) {
    this.texId = texId;
    this.fboId = fboId;
    this.rboId = rboId;
    this.width = width;
    this.height = height;
  }
}
