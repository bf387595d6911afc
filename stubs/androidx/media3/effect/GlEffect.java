/*
 * Stand-in for androidx.media3.effect.GlEffect (Media3): a video effect that runs as a GL shader
 * program. The player stand-in asks each effect for its program once video output starts.
 */
package androidx.media3.effect;

import android.content.Context;
import androidx.media3.common.Effect;
import androidx.media3.common.VideoFrameProcessingException;

public interface GlEffect extends Effect {
  GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) throws VideoFrameProcessingException;
}
