/*
 * What the AI picture pass and the contrast pass share: a GlShaderProgram that holds one output
 * frame at a time in a texture of its own (RGBA16F when halfFloatOutput, RGBA8 otherwise) and takes
 * the next input frame only once that output was released. drawFrame draws each input frame into
 * the output (after sizing it with ensureOutput); the frame is then handed on, and a failure goes
 * to the chain's error listener. release deletes the output, then the pass's programs. passName
 * starts every error message.
 */
package com.renrelix.native_video_player.ai

import android.opengl.GLES20
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.effect.GlShaderProgram
import java.util.concurrent.Executor

internal abstract class OneFrameShaderProgram(
    private val passName: String,
    private val halfFloatOutput: Boolean,
) : GlShaderProgram {
    private var inputListener: GlShaderProgram.InputListener? = null
    private var outputListener: GlShaderProgram.OutputListener? = null
    private var errorListener: GlShaderProgram.ErrorListener? = null
    private var errorExecutor: Executor = Executor { it.run() }
    private var outputInUse = false

    protected var outputTexture = 0
        private set
    protected var outputFramebuffer = 0
        private set
    protected var outputWidth = 0
        private set
    protected var outputHeight = 0
        private set

    /** Draws inputTexture into outputFramebuffer; a RuntimeException fails the frame. */
    protected abstract fun drawFrame(inputTexture: GlTextureInfo)

    /** Deletes the pass's own programs and textures, after the output is gone. */
    protected abstract fun releasePrograms()

    protected fun noGlContext(cause: Throwable): VideoFrameProcessingException =
        VideoFrameProcessingException("$passName: no usable GL context", cause)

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

    final override fun queueInputFrame(glObjectsProvider: GlObjectsProvider, inputTexture: GlTextureInfo, presentationTimeUs: Long) {
        try {
            drawFrame(inputTexture)
            outputInUse = true
            inputListener?.onInputFrameProcessed(inputTexture)
            outputListener?.onOutputFrameAvailable(
                GlTextureInfo(outputTexture, outputFramebuffer, NO_RENDERBUFFER, outputWidth, outputHeight),
                presentationTimeUs,
            )
        } catch (e: RuntimeException) {
            val error = VideoFrameProcessingException("$passName failed at $presentationTimeUs us", e)
            errorExecutor.execute { errorListener?.onError(error) }
        }
    }

    /** Keeps the output texture while it already has this size, and replaces it otherwise. */
    protected fun ensureOutput(width: Int, height: Int) {
        if (outputTexture != 0 && outputWidth == width && outputHeight == height) return
        deleteOutput()
        outputTexture = AiPictureShader.texture(width, height, halfFloatOutput, null)
        outputFramebuffer = AiPictureShader.framebuffer(outputTexture)
        outputWidth = width
        outputHeight = height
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

    final override fun release() {
        try {
            deleteOutput()
            releasePrograms()
            AiPictureShader.checkGl("release")
        } catch (e: RuntimeException) {
            throw VideoFrameProcessingException("$passName: release failed", e)
        }
    }

    private fun deleteOutput() {
        if (outputTexture == 0) return
        GLES20.glDeleteFramebuffers(1, intArrayOf(outputFramebuffer), 0)
        GLES20.glDeleteTextures(1, intArrayOf(outputTexture), 0)
        outputTexture = 0
        outputFramebuffer = 0
    }

    private companion object {
        const val NO_RENDERBUFFER = -1
    }
}
