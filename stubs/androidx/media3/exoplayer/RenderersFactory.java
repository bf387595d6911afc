/*
 * Stand-in for androidx.media3.exoplayer.RenderersFactory (Media3): builds a player's renderers.
 */
package androidx.media3.exoplayer;

import android.os.Handler;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public interface RenderersFactory {
  /** The renderers, whose events are posted to eventHandler. */
  Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
      AudioRendererEventListener audioRendererEventListener);
}
