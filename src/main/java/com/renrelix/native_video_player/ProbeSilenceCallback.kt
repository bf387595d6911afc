/*
 * Presents the view's onProbe as a two-argument function, so probe results can be delivered
 * without a lambda.
 */
package com.renrelix.native_video_player

import com.renrelix.native_video_player.logic.AudioSpectrum
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The superclass arguments record arity 2, the owner class, the name and the JVM signature of
 * onProbe.
 */
internal class ProbeSilenceCallback(receiver: Any) : (String, AudioSpectrum.Judgement) -> Any?, FunctionReferenceImpl(
    2, receiver, NativeVideoView::class.java, "onProbe",
    "onProbe(Ljava/lang/String;Lcom/renrelix/native_video_player/logic/AudioSpectrum\$Judgement;)V",
    0
) {
    override fun invoke(p0: String, p1: AudioSpectrum.Judgement) {
        (this.receiver as NativeVideoView).onProbe(p0, p1)
    }
}
