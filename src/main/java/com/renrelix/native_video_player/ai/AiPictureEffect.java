/*
 * Builds the AI picture shader for a Media3 video effect chain. The engine, the six values given
 * to the constructor and the status callback are kept as they are. Every call to toGlShaderProgram
 * passes them all, together with the useHdr flag from the pipeline, into a new AiPictureShader.
 */
package com.renrelix.native_video_player.ai;

import android.content.Context;

import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class AiPictureEffect implements GlEffect {
    private final AiPictureEngine engine;
    private final Function0 hdrOrDrm;
    private final Function0 framesPerSecond;
    private final Function2 allowUpscale;
    private final Function0 sessionId;
    private final Function0 sourceKnown;
    private final Function1 onStatus;

    /**
     * Each argument is null-checked through getClass, so a missing argument fails here with a
     * NullPointerException and not later inside the shader.
     */
    public AiPictureEffect(AiPictureEngine engine, Function0 hdrOrDrm, Function0 framesPerSecond, Function2 allowUpscale, Function0 sessionId, Function0 sourceKnown, Function1 onStatus) {
        engine.getClass();
        hdrOrDrm.getClass();
        framesPerSecond.getClass();
        allowUpscale.getClass();
        sessionId.getClass();
        sourceKnown.getClass();
        onStatus.getClass();
        this.engine = engine;
        this.hdrOrDrm = hdrOrDrm;
        this.framesPerSecond = framesPerSecond;
        this.allowUpscale = allowUpscale;
        this.sessionId = sessionId;
        this.sourceKnown = sourceKnown;
        this.onStatus = onStatus;
    }

    @Override // androidx.media3.effect.GlEffect
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        context.getClass();
        return new AiPictureShader(this.engine, useHdr, this.hdrOrDrm, this.framesPerSecond, this.allowUpscale, this.sessionId, this.sourceKnown, this.onStatus);
    }
}
