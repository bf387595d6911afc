/*
 * Rules for the contrast (GL) pipeline's output surface. Effects are bound only to a valid surface
 * with a size. Resizing the surface under bound effects blanks their output, so it is not done. On
 * the pipeline, a frame counts as visible only when it carries the pipeline's measured output
 * size; a run of invisible frames is given up on after 3 s when nothing was shown yet, or after 6 s
 * when frames were shown before (a reconfiguration may take longer).
 */
package com.renrelix.native_video_player.logic

object GlSurfaceGate {
    const val ZERO_OUTPUT_LIMIT_MS = 3_000L
    const val ZERO_OUTPUT_LIMIT_AFTER_FRAMES_MS = 6_000L

    fun effectsReady(surfaceValid: Boolean, width: Int, height: Int): Boolean =
        surfaceValid && width > 0 && height > 0

    fun resizeWouldBlank(glBound: Boolean): Boolean = glBound

    /** Without the pipeline every frame goes straight to the surface and counts. */
    fun countsAsVisibleFrame(glPipeline: Boolean, sampleMimeType: String?, width: Int, height: Int): Boolean =
        !glPipeline || VideoOutputMeasurement.fromGlFrame(true, sampleMimeType, width, height) != null

    fun abandonZeroOutput(invisibleForMs: Long, anyRendered: Boolean): Boolean =
        invisibleForMs >= if (anyRendered) ZERO_OUTPUT_LIMIT_AFTER_FRAMES_MS else ZERO_OUTPUT_LIMIT_MS
}
