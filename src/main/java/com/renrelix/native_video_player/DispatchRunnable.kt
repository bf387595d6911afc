/*
 * Runs one deferred plugin call chosen by kind, for posting to a handler. Kind 1 reports the first
 * displayed Flutter frame to the AiPreflightGate registration through the display listener's
 * runFirstFrameCallback.
 */
package com.renrelix.native_video_player

import com.renrelix.native_video_player.logic.AiPreflightGate

class DispatchRunnable(
    private val kind: Int,
    private val registration: AiPreflightGate.UiRegistration,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> FirstFrameListener.runFirstFrameCallback(registration)
            else -> throw IllegalArgumentException("Unknown DispatchRunnable kind $kind")
        }
    }
}
