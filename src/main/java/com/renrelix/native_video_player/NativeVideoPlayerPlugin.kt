/*
 * The native video player plugin. On attach it registers NativeVideoViewFactory under the view
 * type "native_video_player", so every platform view of that type that Dart creates is a
 * NativeVideoView on the engine's messenger. It also registers this Flutter UI with
 * AiPreflightGate and adds a display listener to the engine's renderer, so the first displayed
 * frame reaches the registration through mainHandler. On detach it removes the listener and closes
 * the registration, which releases the gate if no frame was shown.
 */
package com.renrelix.native_video_player

import android.os.Handler
import android.os.Looper
import com.renrelix.native_video_player.logic.AiPreflightGate
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.renderer.FlutterRenderer

class NativeVideoPlayerPlugin : FlutterPlugin {
    /**
     * The display listener posts the first-frame report here.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    private var renderer: FlutterRenderer? = null
    private var listener: FirstFrameListener? = null
    private var readiness: AiPreflightGate.UiRegistration? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(
            VIEW_TYPE,
            NativeVideoViewFactory(binding.binaryMessenger),
        )
        val registration = AiPreflightGate.registerUi()
        val displayListener = FirstFrameListener(this, registration)
        val engineRenderer = binding.flutterEngine.renderer
        engineRenderer.addIsDisplayingFlutterUiListener(displayListener)
        renderer = engineRenderer
        listener = displayListener
        readiness = registration
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        listener?.let { renderer?.removeIsDisplayingFlutterUiListener(it) }
        listener = null
        renderer = null
        readiness?.close()
        readiness = null
    }

    companion object {
        /**
         * The platform view type Dart creates; each view's channel is "native_video_player/<id>".
         */
        const val VIEW_TYPE = "native_video_player"
    }
}
