/*
 * Part of the Media3 stand-in (Media3 does this in its effect module's frame processor): runs the
 * player's video effects for MediaCodecVideoRenderer. Each GlEffect gives its shader program when
 * the chain is built; each frame then goes through the programs in order, every program's output
 * texture being the next one's input. Decoded frames here are not GL textures (nothing is decoded),
 * so the first program receives texture 0 with the frame's size; what the last program hands out
 * gives the output size.
 */
package androidx.media3.exoplayer.video;

import android.content.Context;
import androidx.media3.common.Effect;
import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;
import java.util.ArrayList;
import java.util.List;

final class VideoEffectsChain {
  private static final GlObjectsProvider GL_OBJECTS_PROVIDER = new GlObjectsProvider() {};

  private final List<GlShaderProgram> programs = new ArrayList<>();
  private final GlTextureInfo[] outputs;
  private VideoFrameProcessingException error;

  /** Builds every effect's program; a failure releases those already built. */
  VideoEffectsChain(Context context, List<Effect> effects, boolean useHdr) throws VideoFrameProcessingException {
    outputs = new GlTextureInfo[effects.size()];
    try {
      for (Effect effect : effects) {
        if (!(effect instanceof GlEffect)) {
          throw new VideoFrameProcessingException("Unsupported effect " + effect);
        }
        GlShaderProgram program = ((GlEffect) effect).toGlShaderProgram(context, useHdr);
        int stage = programs.size();
        program.setOutputListener(new GlShaderProgram.OutputListener() {
          @Override
          public void onOutputFrameAvailable(GlTextureInfo outputTexture, long presentationTimeUs) {
            outputs[stage] = outputTexture;
          }
        });
        program.setErrorListener(Runnable::run, e -> error = e);
        programs.add(program);
      }
      for (GlShaderProgram program : programs) program.setInputListener(new GlShaderProgram.InputListener() {});
    } catch (VideoFrameProcessingException | RuntimeException | LinkageError e) {
      release();
      throw e instanceof VideoFrameProcessingException ? (VideoFrameProcessingException) e
          : new VideoFrameProcessingException(e);
    }
  }

  /**
   * Runs one frame of width x height through the programs; returns the output size, or null when
   * a program held the frame back.
   */
  int[] process(int width, int height, long presentationTimeUs) throws VideoFrameProcessingException {
    GlTextureInfo frame = new GlTextureInfo(0, -1, -1, width, height);
    for (int i = 0; i < programs.size(); i++) {
      outputs[i] = null;
      try {
        programs.get(i).queueInputFrame(GL_OBJECTS_PROVIDER, frame, presentationTimeUs);
      } catch (RuntimeException | LinkageError e) {
        throw new VideoFrameProcessingException("Effect " + i + " failed", e, presentationTimeUs);
      }
      if (i > 0) programs.get(i - 1).releaseOutputFrame(frame);
      if (error != null) {
        VideoFrameProcessingException e = error;
        error = null;
        throw e;
      }
      if (outputs[i] == null) return null;
      frame = outputs[i];
    }
    if (!programs.isEmpty()) programs.get(programs.size() - 1).releaseOutputFrame(frame);
    return new int[] {frame.width, frame.height};
  }

  void flush() {
    for (GlShaderProgram program : programs) program.flush();
  }

  void release() {
    for (GlShaderProgram program : programs) {
      try {
        program.release();
      } catch (VideoFrameProcessingException | RuntimeException e) {
        // Nothing more can be done with a program that fails to release.
      }
    }
    programs.clear();
  }
}
