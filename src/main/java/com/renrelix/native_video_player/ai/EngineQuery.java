/*
 * Wraps one of two engine reads, chosen by kind, so it can be run later through invoke.
 */
package com.renrelix.native_video_player.ai;

import kotlin.jvm.functions.Function0;

public final class EngineQuery implements Function0 {
    public final int kind;
    public final AiPictureEngine engine;

    public EngineQuery(AiPictureEngine aiPictureEngine, int kind) {
        this.kind = kind;
        this.engine = aiPictureEngine;
    }

    @Override
    public final Object invoke() {
        // Kind 0 reads readinessOf, and every other kind, including negative ones, reads
        // capabilitiesOf.
        switch (this.kind) {
            case 0:
                return AiPictureEngine.readinessOf(this.engine);
            default:
                return AiPictureEngine.capabilitiesOf(this.engine);
        }
    }
}
