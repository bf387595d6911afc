/*
 * Decides whether a video decoder is asked for SDR output. The request is made only for an HDR
 * source on a panel without HDR, and only from API 31, where MediaFormat's colour transfer request
 * key exists; elsewhere the decoder output is left as it is.
 */
package com.renrelix.native_video_player.logic

object HdrToneMap {
    const val MIN_SDK = 31

    fun requestSdr(panelSupportsHdr: Boolean, sdkInt: Int, hdrSource: Boolean): Boolean =
        hdrSource && !panelSupportsHdr && sdkInt >= MIN_SDK
}
