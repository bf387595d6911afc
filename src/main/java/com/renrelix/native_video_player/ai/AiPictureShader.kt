/*
 * The AI picture pass of the Media3 effect chain: a GlShaderProgram that upscales each frame 2x
 * with the ArtCNN model when everything allows it, and otherwise copies the frame through as it
 * is. It is built, and runs, on the chain's GL thread, holds one output frame at a time, and
 * reports its state to the view through onStatus whenever that state changes.
 *
 * The model passes follow the zuno_ai shader sources: vertex.glsl gets the quad corners in
 * a_position; each fragment pass samples the previous pass's output as u_input and the source
 * frame as u_source, with u_inputSize the source size in pixels. denoise and conv0 to conv6 write
 * half-float textures at the source size, composite writes the 2x output. Before the first use the
 * model runs once on the reference input and must give the reference output within 2 per channel.
 *
 * The frame goes direct, with a reason, when: the engine is not ready (model, memory); the output
 * or the source is HDR or DRM; the source is not known yet; the GPU is a software one or lacks
 * half-float targets or highp fragment precision; the source size is invalid, native 4K, too
 * large for a 2x texture, or not smaller than the screen; the size or the frame rate changed since
 * the session's first frame; the model failed to build, to match the reference or to run; or the
 * timings fail: a pass over two frames (FRAME_DEADLINE), the first WARMUP_PASSES passes without a
 * 25 % margin (TOO_SLOW), or later passes past the frame budget (MARGIN_LOST). Reasons from the
 * device, the model and the timings stay for the session. Without a usable GL context the program
 * reports GL_FAILURE and refuses to be built.
 */
package com.renrelix.native_video_player.ai

import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.VideoFrameProcessingException
import com.renrelix.native_video_player.logic.AiBypassReason
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs

internal class AiPictureShader(
    private val engine: AiPictureEngine,
    private val useHdr: Boolean,
    private val hdrOrDrm: () -> Boolean,
    private val framesPerSecond: () -> Double,
    private val allowUpscale: (Int, Int) -> Boolean,
    private val sessionId: () -> Int,
    private val sourceKnown: () -> Boolean,
    private val onStatus: (AiPictureStatus) -> Unit,
) : OneFrameShaderProgram("AI picture pass", useHdr) {
    private var copyProgram = 0
    private var maxTextureSize = 0
    private var capabilities: AiCapabilities? = null
    private var deviceReason: AiBypassReason? = null
    private var stuckReason: AiBypassReason? = null

    private var modelPrograms: IntArray? = null
    private val featureTextures = IntArray(2)
    private val featureFramebuffers = IntArray(2)
    private var featureWidth = 0
    private var featureHeight = 0

    private var firstGeometry: Pair<Int, Int>? = null
    private var firstFps = 0.0
    private var passes = 0
    private var lastStatus: List<Any?>? = null

    init {
        engine.resetTimings()
        engine.readiness()?.let { report(false, it, 0, 0, 0, 0) }
        try {
            check(EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) { "no current EGL context" }
            val renderer = checkNotNull(GLES20.glGetString(GLES20.GL_RENDERER)) { "no GL renderer" }
            val version = GLES20.glGetString(GLES20.GL_VERSION).orEmpty()
            capabilities = AiCapabilities(renderer, version, engine.availableSystemBytes(), engine.npuAdvertised())
                .also { engine.capabilities = it }
            maxTextureSize = IntArray(1).also { GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, it, 0) }[0]
            deviceReason = deviceCheck(renderer, version)
            copyProgram = program(COPY_VERTEX, COPY_FRAGMENT)
        } catch (e: RuntimeException) {
            throw glFailure(e)
        } catch (e: LinkageError) {
            throw glFailure(e)
        }
    }

    private fun glFailure(cause: Throwable): VideoFrameProcessingException {
        report(false, AiBypassReason.GL_FAILURE, 0, 0, 0, 0)
        return noGlContext(cause)
    }

    /** Software renderers cannot run the model in time; the passes need half-float targets and highp. */
    private fun deviceCheck(renderer: String, version: String): AiBypassReason? {
        val name = renderer.lowercase()
        if (SOFTWARE_RENDERERS.any { it in name }) return AiBypassReason.GPU_UNSUPPORTED
        val (major, minor) = GL_VERSION.find(version)?.destructured?.let { (a, b) -> a.toInt() to b.toInt() } ?: (2 to 0)
        val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS).orEmpty()
        val halfFloatTargets = major > 3 || (major == 3 && minor >= 2) ||
            (major == 3 && ("EXT_color_buffer_half_float" in extensions || "EXT_color_buffer_float" in extensions))
        if (!halfFloatTargets) return AiBypassReason.FLOAT_TEXTURE_UNSUPPORTED
        val range = IntArray(2)
        val precision = IntArray(1)
        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0)
        return if (precision[0] == 0) AiBypassReason.SHADER_PRECISION_UNSUPPORTED else null
    }

    override fun drawFrame(inputTexture: GlTextureInfo) {
        val width = inputTexture.width
        val height = inputTexture.height
        var reason = decide(width, height)
        if (reason == null) {
            try {
                upscale(inputTexture.texId, width, height)
            } catch (e: RuntimeException) {
                reason = stick(AiBypassReason.INFERENCE_FAILED)
            }
        }
        if (reason != null) {
            ensureOutput(width, height)
            draw(copyProgram, outputFramebuffer, width, height, inputTexture.texId, inputTexture.texId, width, height)
        }
        report(reason == null, reason, width, height, outputWidth, outputHeight)
    }

    private fun decide(width: Int, height: Int): AiBypassReason? {
        engine.readiness()?.let { return it }
        if (useHdr || hdrOrDrm()) return AiBypassReason.HDR_OR_DRM
        if (!sourceKnown()) return AiBypassReason.SOURCE_UNKNOWN
        (stuckReason ?: deviceReason)?.let { return it }
        if (width <= 0 || height <= 0) return AiBypassReason.GEOMETRY_INVALID
        if (width >= NATIVE_4K_WIDTH || height >= NATIVE_4K_HEIGHT) return AiBypassReason.NATIVE_4K
        if (width * 2 > maxTextureSize || height * 2 > maxTextureSize) return AiBypassReason.OUTPUT_TOO_LARGE
        if (!allowUpscale(width, height)) return AiBypassReason.UPSCALE_NOT_USEFUL
        val geometry = width to height
        val first = firstGeometry ?: geometry.also { firstGeometry = it }
        if (first != geometry) return stick(AiBypassReason.GEOMETRY_CHANGED)
        val fps = framesPerSecond()
        if (fps > 0.0) {
            if (firstFps == 0.0) firstFps = fps else if (abs(firstFps - fps) > 0.5) return stick(AiBypassReason.CADENCE_CHANGED)
        }
        return prepareModel()
    }

    private fun stick(reason: AiBypassReason): AiBypassReason = reason.also { stuckReason = it }

    /** Builds the model passes once and checks them against the reference images. */
    private fun prepareModel(): AiBypassReason? {
        if (modelPrograms != null) return null
        val model = engine.model() ?: return AiBypassReason.NOT_CONFIGURED
        val programs = try {
            val vertex = model.text.getValue("vertex.glsl")
            IntArray(MODEL_PASSES.size) { program(vertex, model.text.getValue(MODEL_PASSES[it])) }
        } catch (e: RuntimeException) {
            return stick(AiBypassReason.GL_FAILURE)
        }
        modelPrograms = programs
        val matches = try {
            referenceMatches(model)
        } catch (e: RuntimeException) {
            return stick(AiBypassReason.INFERENCE_FAILED)
        }
        return if (matches) null else stick(AiBypassReason.NUMERICAL_CHECK_FAILED)
    }

    private fun referenceMatches(model: ArtCnnAssets): Boolean {
        val width = ArtCnnAssets.REFERENCE_WIDTH
        val height = ArtCnnAssets.REFERENCE_HEIGHT
        val input = texture(width, height, false, ByteBuffer.wrap(model.referenceInput))
        val output = texture(width * 2, height * 2, false, null)
        val framebuffer = framebuffer(output)
        try {
            runModel(input, width, height, framebuffer)
            val pixels = ByteBuffer.allocateDirect(width * height * 16).order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, width * 2, height * 2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            checkGl("reference read")
            val expected = model.referenceOutput
            if (expected.size != pixels.capacity()) return false
            return expected.indices.all { abs((expected[it].toInt() and 0xff) - (pixels.get(it).toInt() and 0xff)) <= CHANNEL_TOLERANCE }
        } finally {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            GLES20.glDeleteTextures(2, intArrayOf(input, output), 0)
        }
    }

    private fun upscale(source: Int, width: Int, height: Int) {
        ensureOutput(width * 2, height * 2)
        passes++
        val measured = passes <= WARMUP_PASSES || passes % MEASURE_EVERY == 0
        if (measured) GLES20.glFinish()
        val start = System.nanoTime()
        runModel(source, width, height, outputFramebuffer)
        if (!measured) return
        GLES20.glFinish()
        val end = System.nanoTime()
        val fps = framesPerSecond()
        val budget = (1_000_000_000.0 / if (fps > 0.0) fps else FALLBACK_FPS).toLong()
        val decision = engine.recordPass(start, end, budget)
        when {
            end - start > 2 * budget -> stick(AiBypassReason.FRAME_DEADLINE)
            passes == WARMUP_PASSES && decision.score < WARMUP_MIN_SCORE -> stick(AiBypassReason.TOO_SLOW)
            passes > WARMUP_PASSES && decision.score < 1.0 -> stick(AiBypassReason.MARGIN_LOST)
        }
    }

    /** Runs every model pass over source (width x height) into framebuffer, at twice the size. */
    private fun runModel(source: Int, width: Int, height: Int, framebuffer: Int) {
        val programs = checkNotNull(modelPrograms)
        if (featureWidth != width || featureHeight != height) {
            deleteFeatures()
            for (i in 0..1) {
                featureTextures[i] = texture(width, height, true, null)
                featureFramebuffers[i] = framebuffer(featureTextures[i])
            }
            featureWidth = width
            featureHeight = height
        }
        var input = source
        for (pass in 0 until programs.size - 1) {
            val target = pass % 2
            draw(programs[pass], featureFramebuffers[target], width, height, input, source, width, height)
            input = featureTextures[target]
        }
        draw(programs.last(), framebuffer, width * 2, height * 2, input, source, width, height)
    }

    private fun report(active: Boolean, reason: AiBypassReason?, width: Int, height: Int, outWidth: Int, outHeight: Int) {
        val session = sessionId()
        val key = listOf(session, active, reason, width, height, outWidth, outHeight)
        if (key == lastStatus) return
        lastStatus = key
        onStatus(AiPictureStatus(session, active, reason, width, height, outWidth, outHeight, engine.decision(), capabilities))
    }

    override fun releasePrograms() {
        deleteFeatures()
        modelPrograms?.forEach(GLES20::glDeleteProgram)
        modelPrograms = null
        if (copyProgram != 0) GLES20.glDeleteProgram(copyProgram)
        copyProgram = 0
    }

    private fun deleteFeatures() {
        if (featureWidth == 0) return
        GLES20.glDeleteFramebuffers(2, featureFramebuffers, 0)
        GLES20.glDeleteTextures(2, featureTextures, 0)
        featureWidth = 0
        featureHeight = 0
    }

    /** GL helpers shared with the contrast pass; all of them need a current context. */
    companion object {
        const val WARMUP_PASSES = 30
        const val MEASURE_EVERY = 10
        const val WARMUP_MIN_SCORE = 1.0 / 0.75
        const val FALLBACK_FPS = 60.0
        const val NATIVE_4K_WIDTH = 3840
        const val NATIVE_4K_HEIGHT = 2160
        const val CHANNEL_TOLERANCE = 2
        private val MODEL_PASSES = listOf("denoise.glsl") + (0..6).map { "conv$it.glsl" } + "composite.glsl"
        private val SOFTWARE_RENDERERS = listOf("swiftshader", "llvmpipe", "softpipe")
        private val GL_VERSION = Regex("OpenGL ES (\\d+)\\.(\\d+)")

        internal const val COPY_VERTEX = "attribute vec4 a_position;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  gl_Position = a_position;\n" +
            "  v_texcoord = a_position.xy * 0.5 + 0.5;\n" +
            "}\n"
        private const val COPY_FRAGMENT = "precision mediump float;\n" +
            "uniform sampler2D u_input;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(u_input, v_texcoord);\n" +
            "}\n"

        /** A full-viewport quad as a triangle strip. */
        private val QUAD: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))

        internal fun checkGl(what: String) {
            val error = GLES20.glGetError()
            check(error == GLES20.GL_NO_ERROR) { "$what: GL error 0x" + Integer.toHexString(error) }
        }

        internal fun program(vertexSource: String, fragmentSource: String): Int {
            val program = GLES20.glCreateProgram()
            for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to vertexSource, GLES20.GL_FRAGMENT_SHADER to fragmentSource)) {
                val shader = GLES20.glCreateShader(type)
                GLES20.glShaderSource(shader, source)
                GLES20.glCompileShader(shader)
                val compiled = IntArray(1)
                GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
                check(compiled[0] == GLES20.GL_TRUE) { "shader: " + GLES20.glGetShaderInfoLog(shader) }
                GLES20.glAttachShader(program, shader)
                GLES20.glDeleteShader(shader)
            }
            GLES20.glLinkProgram(program)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            check(linked[0] == GLES20.GL_TRUE) { "program: " + GLES20.glGetProgramInfoLog(program) }
            checkGl("program")
            return program
        }

        /** RGBA8, or RGBA16F when halfFloat; pixels, when given, are RGBA8. */
        internal fun texture(width: Int, height: Int, halfFloat: Boolean, pixels: ByteBuffer?): Int {
            val id = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
            if (halfFloat) {
                GLES30.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, width, height, 0, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, null)
            } else {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            }
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            checkGl("texture")
            return id
        }

        internal fun framebuffer(texture: Int): Int {
            val id = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
            check(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) { "framebuffer incomplete" }
            return id
        }

        /**
         * Draws the quad with program into framebuffer (width x height), with input and source bound
         * as u_input and u_source and the source size as u_inputSize.
         */
        internal fun draw(program: Int, framebuffer: Int, width: Int, height: Int, input: Int, source: Int, sourceWidth: Int, sourceHeight: Int) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
            GLES20.glViewport(0, 0, width, height)
            GLES20.glUseProgram(program)
            for ((unit, binding) in listOf("u_input" to input, "u_source" to source).withIndex()) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, binding.second)
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, binding.first), unit)
            }
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "u_inputSize"), sourceWidth.toFloat(), sourceHeight.toFloat())
            val position = GLES20.glGetAttribLocation(program, "a_position")
            GLES20.glEnableVertexAttribArray(position)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD.duplicate().position(0))
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(position)
            checkGl("draw")
        }
    }
}
