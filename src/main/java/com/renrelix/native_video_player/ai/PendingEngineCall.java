/*
 * Stores an engine and one model pass's times so the engine call can run later. Each invoke calls
 * AiPictureEngine.recordPassOf with startNs, endNs and frameBudgetNs and returns its result.
 */
package com.renrelix.native_video_player.ai;

import kotlin.jvm.functions.Function0;

public final class PendingEngineCall implements Function0 {
    public final AiPictureEngine engine;
    public final long startNs;
    public final long endNs;
    public final long frameBudgetNs;

    public PendingEngineCall(AiPictureEngine aiPictureEngine, long startNs, long endNs, long frameBudgetNs) {
        this.engine = aiPictureEngine;
        this.startNs = startNs;
        this.endNs = endNs;
        this.frameBudgetNs = frameBudgetNs;
    }

    @Override
    public final Object invoke() {
        return AiPictureEngine.recordPassOf(this.engine, this.startNs, this.endNs, this.frameBudgetNs);
    }
}
