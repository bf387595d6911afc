/*
 * Wraps NativeVideoView.onProbe as a (String, AudioSpectrum.Judgement) -> Unit function object, so
 * callers expecting a lambda reach the view.
 */
package com.renrelix.native_video_player

import com.renrelix.native_video_player.logic.AudioSpectrum
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProbeDecoderCallback(receiver: Any) : (String, AudioSpectrum.Judgement) -> Any?, FunctionReferenceImpl(
    2, receiver, NativeVideoView::class.java, "onProbe",
    "onProbe(Ljava/lang/String;Lcom/renrelix/native_video_player/logic/AudioSpectrum\$Judgement;)V",
    0
) {
    /**
     * The receiver must be a NativeVideoView. Any other object fails with ClassCastException here,
     * on the first call.
     */
    override fun invoke(p0: String, p1: AudioSpectrum.Judgement) {
        (this.receiver as NativeVideoView).onProbe(p0, p1)
    }
}
