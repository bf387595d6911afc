/*
 * What the device offers the AI picture path, as reported in the aiPicture status: the GL renderer
 * and version strings, the system memory available when probed (null when unknown) and whether any
 * system feature the device advertises names an NPU or a neural accelerator. The model always runs
 * on GLES; the NPU flag is only reported.
 */
package com.renrelix.native_video_player.ai

import android.content.Context
import java.util.Locale

data class AiCapabilities(
    val renderer: String?,
    val version: String?,
    val availableSystemBytes: Long?,
    val npuFeatureAdvertised: Boolean,
) {
    companion object {
        /** A failing package manager counts as advertising nothing. */
        fun npuAdvertised(context: Context): Boolean = try {
            context.packageManager.systemAvailableFeatures.any { feature ->
                val name = feature.name?.lowercase(Locale.ROOT) ?: return@any false
                "npu" in name || "neural" in name
            }
        } catch (_: RuntimeException) {
            false
        }
    }
}
