/*
 * ArtCnnAssets: every missing or altered piece of the zuno_ai asset set fails the check
 * (made-up assets served from a temporary APK; none carries the real hashes).
 */
package com.renrelix.native_video_player.ai

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds throwaway APKs holding assets/zuno_ai files plus a manifest.json, mounts each through a
 * reflected AssetManager inside a ContextWrapper, and checks that ArtCnnAssets.load rejects every
 * case. The manifest carries modelSha256, pipelineSha256 and a files map from name to SHA-256 hex;
 * each case breaks one of these or the file bytes, then checks the exception type, and for a
 * changed file the exact message. No made-up set matches the real hashes, so even a fully
 * consistent set must fail.
 */
@RunWith(RobolectricTestRunner::class)
class ArtCnnAssetsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Counter that gives each built APK its own file name inside the test's folder.
     */
    private var apks = 0
    /**
     * Twelve names: two shaders, conv0 to conv6, composite, and two .rgba reference files.
     */
    private val names = listOf("vertex.glsl", "denoise.glsl") + (0..6).map { "conv$it.glsl" } +
        listOf("composite.glsl", "reference-input.rgba", "reference-output.rgba")

    /**
     * Lowercase hex, the form the manifest's files map holds here.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** A context whose assets are zuno_ai/ files plus manifest.json. */
    private fun context(files: Map<String, ByteArray>, manifest: JSONObject): Context {
        val apk = tmp.newFile("a${apks++}.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            (files + ("manifest.json" to manifest.toString().toByteArray())).forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry("assets/zuno_ai/$name")); zip.write(bytes); zip.closeEntry()
            }
        }
        // Reflection builds a fresh AssetManager and adds the APK as an asset path, so the context
        // reads this set.
        val am = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(am, apk.path)
        // Only getAssets is overridden; everything else comes from the Robolectric application.
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = am
        }
    }

    /**
     * Always sets PIPELINE_SHA and by default the expected model hash, so each case breaks a
     * single field.
     */
    private fun manifest(files: Map<String, String>, model: String = ArtCnnAssets.MODEL_SHA) = JSONObject()
        .put("modelSha256", model).put("pipelineSha256", ArtCnnAssets.PIPELINE_SHA).put("files", JSONObject(files))

    @Test fun missingOrAlteredAssetsFail() {
        // The app has no zuno_ai folder: the manifest is missing.
        assertThrows(IOException::class.java) { ArtCnnAssets.load(RuntimeEnvironment.getApplication()) }
        val files = names.associateWith { "fake $it".toByteArray() }
        val hashes = files.mapValues { sha(it.value) }
        // A model hash other than MODEL_SHA is an IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            ArtCnnAssets.load(context(files, manifest(hashes, model = "0".repeat(64))))
        }
        // A missing pipelineSha256 key surfaces as a JSONException.
        assertThrows(JSONException::class.java) {
            ArtCnnAssets.load(context(files, manifest(hashes).apply { remove("pipelineSha256") }))
        }
        val altered = files + ("conv3.glsl" to "changed".toByteArray())
        // A file whose bytes no longer match its listed hash fails with MODEL_INTEGRITY: followed
        // by that file's name.
        assertEquals("MODEL_INTEGRITY:conv3.glsl", assertThrows(IllegalStateException::class.java) {
            ArtCnnAssets.load(context(altered, manifest(hashes)))
        }.message)
        // A listed file absent from the APK is an IOException.
        assertThrows(IOException::class.java) {
            ArtCnnAssets.load(context(files - "denoise.glsl", manifest(hashes)))
        }
        // Each file matches the manifest, but the lock hash is not PIPELINE_SHA.
        val lock = assertThrows(IllegalStateException::class.java) { ArtCnnAssets.load(context(files, manifest(hashes))) }
        // The lock failure is told apart from per-file failures only by its message not starting
        // with MODEL_INTEGRITY.
        assertFalse(lock.message!!.startsWith("MODEL_INTEGRITY"))
    }
}
