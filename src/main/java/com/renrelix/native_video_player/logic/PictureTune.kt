/*
 * Contrast rules. Contrast is applied only when requested and the pipeline can give it. A source
 * must bypass the pipeline when its frames cannot go through GL processing: "drm" for protected
 * content, which cannot be read back, before "hdr" for an HDR transfer, which the SDR contrast
 * pipeline would distort; null when neither holds.
 */
package com.renrelix.native_video_player.logic

object PictureTune {
    fun resolve(requested: Boolean, available: Boolean): Boolean = requested && available

    fun directReason(hdrTransfer: Boolean, drm: Boolean): String? = when {
        drm -> "drm"
        hdrTransfer -> "hdr"
        else -> null
    }
}
