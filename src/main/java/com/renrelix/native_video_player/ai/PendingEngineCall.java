/*
 * Stores an engine and three long values so the engine call can run later. Each invoke calls
 * AiPictureEngine.valueForTimes with the values in the order first, second, third and returns its
 * result.
 */
package com.renrelix.native_video_player.ai;

import kotlin.jvm.functions.Function0;

public final class PendingEngineCall implements Function0 {
    public final AiPictureEngine engine;
    public final long first;
    public final long second;
    public final long third;

    public PendingEngineCall(AiPictureEngine aiPictureEngine, long first, long second, long third) {
        this.engine = aiPictureEngine;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        long second = this.second;
        long third = this.third;
        return AiPictureEngine.valueForTimes(this.engine, this.first, second, third);
    }
}
