/*
 * The contrast stage of the view's video effects; the player gets it after the AI picture effect.
 * While contrast is both requested and available (PictureTune.resolve) it stretches each colour
 * around mid-grey by STRENGTH, and otherwise passes frames through unchanged. The switch is read
 * for every frame, so turning it on or off needs no new pipeline. HDR output is always passed
 * through, since the stretch is meant for SDR values. The stage is a GL program, so without a
 * usable GL context it cannot be built and the player reports a frame processing error.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import com.renrelix.native_video_player.ai.AiPictureShader
import com.renrelix.native_video_player.logic.PictureTune
import java.util.concurrent.Executor

class VideoContrastEffects : GlEffect {
    @Volatile
    private var applied = false

    fun setEnabled(requested: Boolean, available: Boolean) {
        applied = PictureTune.resolve(requested, available)
    }

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = ContrastProgram(useHdr)

    /** Holds one output frame at a time, at the input's size. */
    private inner class ContrastProgram(private val useHdr: Boolean) : GlShaderProgram {
        private var inputListener: GlShaderProgram.InputListener? = null
        private var outputListener: GlShaderProgram.OutputListener? = null
        private var errorListener: GlShaderProgram.ErrorListener? = null
        private var errorExecutor: Executor = Executor { it.run() }
        private val program: Int
        private var texture = 0
        private var framebuffer = 0
        private var width = 0
        private var height = 0
        private var outputInUse = false

        init {
            program = try {
                AiPictureShader.program(AiPictureShader.COPY_VERTEX, FRAGMENT)
            } catch (e: RuntimeException) {
                throw VideoFrameProcessingException("Contrast pass: no usable GL context", e)
            } catch (e: LinkageError) {
                throw VideoFrameProcessingException("Contrast pass: no usable GL context", e)
            }
        }

        override fun setInputListener(inputListener: GlShaderProgram.InputListener) {
            this.inputListener = inputListener
            if (!outputInUse) inputListener.onReadyToAcceptInputFrame()
        }

        override fun setOutputListener(outputListener: GlShaderProgram.OutputListener) {
            this.outputListener = outputListener
        }

        override fun setErrorListener(executor: Executor, errorListener: GlShaderProgram.ErrorListener) {
            errorExecutor = executor
            this.errorListener = errorListener
        }

        override fun queueInputFrame(glObjectsProvider: GlObjectsProvider, inputTexture: GlTextureInfo, presentationTimeUs: Long) {
            try {
                if (texture == 0 || width != inputTexture.width || height != inputTexture.height) {
                    deleteOutput()
                    width = inputTexture.width
                    height = inputTexture.height
                    texture = AiPictureShader.texture(width, height, useHdr, null)
                    framebuffer = AiPictureShader.framebuffer(texture)
                }
                GLES20.glUseProgram(program)
                GLES20.glUniform1f(
                    GLES20.glGetUniformLocation(program, "u_contrast"),
                    if (applied && !useHdr) STRENGTH else 1f,
                )
                AiPictureShader.draw(program, framebuffer, width, height, inputTexture.texId, inputTexture.texId, width, height)
                outputInUse = true
                inputListener?.onInputFrameProcessed(inputTexture)
                outputListener?.onOutputFrameAvailable(GlTextureInfo(texture, framebuffer, -1, width, height), presentationTimeUs)
            } catch (e: RuntimeException) {
                val error = VideoFrameProcessingException("Contrast pass failed at $presentationTimeUs us", e)
                errorExecutor.execute { errorListener?.onError(error) }
            }
        }

        override fun releaseOutputFrame(outputTexture: GlTextureInfo) {
            outputInUse = false
            inputListener?.onReadyToAcceptInputFrame()
        }

        override fun signalEndOfCurrentInputStream() {
            outputListener?.onCurrentOutputStreamEnded()
        }

        override fun flush() {
            outputInUse = false
            inputListener?.onFlush()
            inputListener?.onReadyToAcceptInputFrame()
        }

        override fun release() {
            try {
                deleteOutput()
                GLES20.glDeleteProgram(program)
                AiPictureShader.checkGl("release")
            } catch (e: RuntimeException) {
                throw VideoFrameProcessingException("Contrast pass: release failed", e)
            }
        }

        private fun deleteOutput() {
            if (texture == 0) return
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            texture = 0
        }
    }

    companion object {
        /** 1.15 raises contrast by 15 %: mid-grey stays, 0.2 becomes 0.155 and 0.8 becomes 0.845. */
        const val STRENGTH = 1.15f

        private const val FRAGMENT = "precision mediump float;\n" +
            "uniform sampler2D u_input;\n" +
            "uniform float u_contrast;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(u_input, v_texcoord);\n" +
            "  gl_FragColor = vec4(clamp((color.rgb - 0.5) * u_contrast + 0.5, 0.0, 1.0), color.a);\n" +
            "}\n"
    }
}
