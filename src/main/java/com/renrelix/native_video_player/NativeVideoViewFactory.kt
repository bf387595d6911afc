/*
 * Creates one NativeVideoView per Flutter platform view. It decodes the creation arguments with
 * StandardMessageCodec and passes along the shared messenger and viewId.
 */
package com.renrelix.native_video_player

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Platform view factory — one [NativeVideoView] per PlatformView created from Dart.
 */
public class NativeVideoViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        // Missing arguments, a non-map argument, or a key that is absent or not Boolean all give
        // false. For example, {"recordingTap": "yes"} leaves recording off.
        val enableRecording = params?.get("recordingTap") as? Boolean ?: false
        val novaTubeAutoQuality = params?.get("novaTubeAutoQuality") as? Boolean ?: false
        return NativeVideoView(
            context,
            messenger,
            viewId,
            enableRecording,
            novaTubeAutoQuality,
        )
    }
}
