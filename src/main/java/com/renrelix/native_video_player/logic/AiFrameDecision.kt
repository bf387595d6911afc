/*
 * The timing verdict on the AI picture pass. p95Ms is the 95th percentile of recent pass times in
 * milliseconds, and score is the frame budget divided by it, so a score of 1 or more means the
 * pass fits within one frame. Without timings, or without a budget, both are 0.
 */
package com.renrelix.native_video_player.logic

import kotlin.math.ceil

data class AiFrameDecision(val score: Double, val p95Ms: Double) {
    companion object {
        val NONE = AiFrameDecision(0.0, 0.0)

        /**
         * For example, 20 passes of 10 ms each with a 40 ms budget (25 fps) give p95Ms 10 and
         * score 4.
         */
        fun of(passTimesNs: Collection<Long>, budgetNs: Long): AiFrameDecision {
            if (passTimesNs.isEmpty() || budgetNs <= 0L) return NONE
            val sorted = passTimesNs.sorted()
            val p95 = sorted[ceil(sorted.size * 0.95).toInt() - 1].coerceAtLeast(1L)
            return AiFrameDecision(budgetNs.toDouble() / p95, p95 / 1_000_000.0)
        }
    }
}
