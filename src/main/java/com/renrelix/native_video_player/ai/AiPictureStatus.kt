/*
 * Bundles one session's upscaling state with the frame decision and optional GPU capabilities, and
 * flattens them into a string-keyed map whose model and hash fields come from the ArtCnnAssets
 * constants.
 */
package com.renrelix.native_video_player.ai

import com.renrelix.native_video_player.logic.AiBypassReason
import com.renrelix.native_video_player.logic.AiFrameDecision

/** Per-session AI picture status, exposed as a map. */
internal data class AiPictureStatus(
    val sessionId: Int,
    val active: Boolean,
    val reason: AiBypassReason?,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val outputWidth: Int,
    val outputHeight: Int,
    private val decision: AiFrameDecision,
    private val capabilities: AiCapabilities?
) {
    /**
     * Scale and backend follow active alone: true gives 2 and "gles_artcnn", false gives 1 and
     * "native". Every capability field becomes null when capabilities is null, dedicatedVramBytes
     * is always null, and npuBackendUsed is always false.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "sessionId" to sessionId,
        "active" to active,
        "reason" to reason?.name,
        "sourceWidth" to sourceWidth,
        "sourceHeight" to sourceHeight,
        "outputWidth" to outputWidth,
        "outputHeight" to outputHeight,
        "scale" to if (active) 2 else 1,
        "model" to ArtCnnAssets.MODEL,
        "modelSha256" to ArtCnnAssets.MODEL_SHA,
        "pipelineSha256" to ArtCnnAssets.PIPELINE_SHA,
        "score" to decision.score,
        "p95Ms" to decision.p95Ms,
        "gpuRenderer" to capabilities?.renderer,
        "gpuVersion" to capabilities?.version,
        "dedicatedVramBytes" to null,
        "availableSystemBytes" to capabilities?.availableSystemBytes,
        "npuFeatureAdvertised" to capabilities?.npuFeatureAdvertised,
        "npuBackendUsed" to false,
        "backend" to if (active) "gles_artcnn" else "native"
    )
}
