/*
 * Holds back the AI picture engine's preflight (loading and checking its model) until every
 * Flutter UI that registered has shown its first frame, so the work never competes with the app's
 * start. A UI registers when the plugin attaches and reports through its UiRegistration; closing a
 * registration that never saw a frame stops it holding the gate. Work asked for while the gate is
 * open runs at once, on the caller's thread; work that waited runs on the thread that opens it.
 */
package com.renrelix.native_video_player.logic

import java.util.concurrent.atomic.AtomicBoolean

object AiPreflightGate {
    private val lock = Any()
    private var waitingUis = 0
    private val pending = ArrayList<Runnable>()

    fun registerUi(): UiRegistration {
        synchronized(lock) { waitingUis++ }
        return UiRegistration()
    }

    fun runWhenOpen(task: Runnable) {
        val now = synchronized(lock) {
            if (waitingUis == 0) true else {
                pending += task
                false
            }
        }
        if (now) task.run()
    }

    private fun release() {
        val ready = synchronized(lock) {
            waitingUis--
            if (waitingUis > 0) return
            pending.toList().also { pending.clear() }
        }
        ready.forEach { it.run() }
    }

    /** Each registration releases its hold once, whichever of its two calls comes first. */
    class UiRegistration internal constructor() : AutoCloseable {
        private val held = AtomicBoolean(true)

        fun firstFrameDisplayed() {
            if (held.compareAndSet(true, false)) release()
        }

        override fun close() {
            firstFrameDisplayed()
        }
    }
}
