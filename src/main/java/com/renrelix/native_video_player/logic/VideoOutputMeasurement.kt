/*
 * Reads the output size of the contrast (GL) pipeline from the format that comes with each frame
 * about to be rendered. On that pipeline Media3 describes its output as raw video of the processed
 * size; until the output is set up the format has no size, and such frames measure nothing.
 * Without the pipeline the renderer reports sizes itself, so nothing is measured here.
 */
package com.renrelix.native_video_player.logic

object VideoOutputMeasurement {
    /** Media3's MIME type for decoded, processed frames. */
    const val RAW_VIDEO = "video/raw"

    fun fromGlFrame(glPipeline: Boolean, sampleMimeType: String?, width: Int, height: Int): MeasuredVideoSize? =
        if (glPipeline && sampleMimeType == RAW_VIDEO && width > 0 && height > 0) {
            MeasuredVideoSize(width, height)
        } else {
            null
        }
}
