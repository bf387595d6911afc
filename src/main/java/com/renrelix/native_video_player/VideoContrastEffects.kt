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
import androidx.media3.common.GlTextureInfo
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import com.renrelix.native_video_player.ai.AiPictureShader
import com.renrelix.native_video_player.ai.OneFrameShaderProgram
import com.renrelix.native_video_player.logic.PictureTune

class VideoContrastEffects : GlEffect {
    @Volatile
    private var applied = false

    fun setEnabled(requested: Boolean, available: Boolean) {
        applied = PictureTune.resolve(requested, available)
    }

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = ContrastProgram(useHdr)

    /** Holds one output frame at a time, at the input's size. */
    private inner class ContrastProgram(private val useHdr: Boolean) : OneFrameShaderProgram("Contrast pass", useHdr) {
        private val program = try {
            AiPictureShader.program(AiPictureShader.COPY_VERTEX, FRAGMENT)
        } catch (e: RuntimeException) {
            throw noGlContext(e)
        } catch (e: LinkageError) {
            throw noGlContext(e)
        }

        override fun drawFrame(inputTexture: GlTextureInfo) {
            ensureOutput(inputTexture.width, inputTexture.height)
            GLES20.glUseProgram(program)
            GLES20.glUniform1f(
                GLES20.glGetUniformLocation(program, "u_contrast"),
                if (applied && !useHdr) STRENGTH else 1f,
            )
            AiPictureShader.draw(program, outputFramebuffer, outputWidth, outputHeight, inputTexture.texId, inputTexture.texId, outputWidth, outputHeight)
        }

        override fun releasePrograms() {
            GLES20.glDeleteProgram(program)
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
