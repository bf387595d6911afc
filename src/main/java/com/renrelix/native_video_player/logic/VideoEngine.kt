/*
 * The three video decoding engines a view can run, each with the name it carries on the Dart
 * channel. HARDWARE lets the platform order its decoders, SOFTWARE puts the software MediaCodec
 * decoders first, and FFMPEG adds the FFmpeg extension's video renderer ahead of MediaCodec.
 */
package com.renrelix.native_video_player.logic

enum class VideoEngine(val wire: String) {
    HARDWARE("hardware"),
    SOFTWARE("software"),
    FFMPEG("ffmpeg"),
    ;

    companion object {
        /**
         * A missing or unknown name gives HARDWARE, the engine every view starts with. Case is
         * ignored, so "FFmpeg" and "ffmpeg" both give FFMPEG.
         */
        @JvmStatic
        fun fromWire(wire: String?): VideoEngine =
            entries.firstOrNull { it.wire.equals(wire, ignoreCase = true) } ?: HARDWARE
    }
}
