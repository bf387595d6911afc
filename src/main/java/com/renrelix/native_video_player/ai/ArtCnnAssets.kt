/*
 * Loads the upscaler's shader sources and reference RGBA images from the zuno_ai asset folder, and
 * refuses to build an instance unless every byte matches the hashes in manifest.json and the
 * compiled-in constants. Any missing file, missing manifest key or hash mismatch throws instead of
 * returning.
 */
package com.renrelix.native_video_player.ai

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

internal class ArtCnnAssets private constructor(
    val text: Map<String, String>,
    val referenceInput: ByteArray,
    val referenceOutput: ByteArray
) {
    companion object {
        const val MODEL = "ArtCNN_C4F16"
        const val MODEL_SHA = "7a6436299b8c757dbb7084ac39a25c310db1941133e73d1ee3e74c8b3bddc1ca"
        const val PIPELINE_SHA = "e93b490f33c147abcb6b3e11dd44038dcde80d953b361c48c325a502f74afcef"
        const val REFERENCE_WIDTH = 16
        const val REFERENCE_HEIGHT = 12

        /**
         * The list order is part of the contract, because the lock string is appended in this
         * order and its hash must equal PIPELINE_SHA.
         */
        fun load(context: Context): ArtCnnAssets? {
            val names = listOf("vertex.glsl", "denoise.glsl") +
                (0..6).map { "conv$it.glsl" } +
                listOf("composite.glsl", "reference-input.rgba", "reference-output.rgba")
            val manifest = context.assets.open("zuno_ai/manifest.json").bufferedReader().use {
                JSONObject(it.readText())
            }
            // A failed check throws IllegalStateException, and a missing manifest key makes
            // getString throw JSONException.
            check(manifest.getString("modelSha256") == MODEL_SHA)
            check(manifest.getString("pipelineSha256") == PIPELINE_SHA)
            val expected = manifest.getJSONObject("files")
            // Each file is verified against the manifest and recorded as "name:sha\n" for the pipeline hash.
            val lock = StringBuilder()
            val bytes = names.associateWith { name ->
                val content = context.assets.open("zuno_ai/$name").use { it.readBytes() }
                val hash = sha256(content)
                // The message names the failing file, so a corrupted asset can be traced to one
                // entry.
                check(hash == expected.getString(name)) { "MODEL_INTEGRITY:$name" }
                lock.append(name).append(':').append(hash).append('\n')
                content
            }
            // This ties the whole set of per-file hashes, in order, to one constant.
            check(sha256(lock.toString().toByteArray()) == PIPELINE_SHA)
            // Only the ten .glsl entries are kept as text, decoded as UTF-8 by Kotlin's
            // String(ByteArray).
            return ArtCnnAssets(
                text = bytes.filterKeys { it.endsWith(".glsl") }
                    .mapValues { String(it.value) },
                referenceInput = bytes.getValue("reference-input.rgba"),
                referenceOutput = bytes.getValue("reference-output.rgba")
            )
        }

        /**
         * Each byte is masked to 0..255 and printed as two lowercase hex digits, so a 32-byte
         * digest becomes 64 characters in the same form as the constants.
         */
        private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
