/*
 * Bound function object that forwards probe results to NativeVideoView.onProbe on the given
 * receiver.
 */
package com.renrelix.native_video_player

import com.renrelix.native_video_player.logic.AudioSpectrum
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProbeVoiceCallback(receiver: Any) : (String, AudioSpectrum.Judgement) -> Any?, FunctionReferenceImpl(
    2, receiver, NativeVideoView::class.java, "onProbe",
    "onProbe(Ljava/lang/String;Lcom/renrelix/native_video_player/logic/AudioSpectrum\$Judgement;)V",
    0
) {
    /**
     * No state of its own. Each call casts the receiver and delegates directly to onProbe.
     */
    override fun invoke(p0: String, p1: AudioSpectrum.Judgement) {
        (this.receiver as NativeVideoView).onProbe(p0, p1)
    }
}
