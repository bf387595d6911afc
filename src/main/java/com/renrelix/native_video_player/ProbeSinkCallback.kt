/*
 * Routes each (String, Judgement) call to the receiving view's onProbe, typed as a plain Kotlin
 * function.
 */
package com.renrelix.native_video_player

import com.renrelix.native_video_player.logic.AudioSpectrum
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProbeSinkCallback(receiver: Any) : (String, AudioSpectrum.Judgement) -> Any?, FunctionReferenceImpl(
    2, receiver, NativeVideoView::class.java, "onProbe",
    "onProbe(Ljava/lang/String;Lcom/renrelix/native_video_player/logic/AudioSpectrum\$Judgement;)V",
    0
) {
    /**
     * Both arguments pass through untouched; the cast fails unless the receiver is a
     * NativeVideoView.
     */
    override fun invoke(p0: String, p1: AudioSpectrum.Judgement) {
        (this.receiver as NativeVideoView).onProbe(p0, p1)
    }
}
