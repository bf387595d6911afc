/*
 * Stand-in for androidx.media3.effect.GlShaderProgram (Media3): one GL stage of the video effect
 * chain, which takes input textures and hands out output textures through its listeners.
 */
package androidx.media3.effect;

import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.VideoFrameProcessingException;
import java.util.concurrent.Executor;

public interface GlShaderProgram {
  /** Hears when the program can take input and when it is done with an input frame. */
  interface InputListener {
    default void onReadyToAcceptInputFrame() {}

    default void onInputFrameProcessed(GlTextureInfo inputTexture) {}

    default void onFlush() {}
  }

  /** Hears the program's output frames. */
  interface OutputListener {
    default void onOutputFrameAvailable(GlTextureInfo outputTexture, long presentationTimeUs) {}

    default void onCurrentOutputStreamEnded() {}
  }

  /** Hears processing failures. */
  interface ErrorListener {
    void onError(VideoFrameProcessingException e);
  }

  void setInputListener(InputListener inputListener);

  void setOutputListener(OutputListener outputListener);

  void setErrorListener(Executor executor, ErrorListener errorListener);

  void queueInputFrame(GlObjectsProvider glObjectsProvider, GlTextureInfo inputTexture, long presentationTimeUs);

  void releaseOutputFrame(GlTextureInfo outputTexture);

  void signalEndOfCurrentInputStream();

  void flush();

  void release() throws VideoFrameProcessingException;
}
