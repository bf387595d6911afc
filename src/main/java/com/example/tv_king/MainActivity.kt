/*
 * Hosts the Flutter UI and bridges it to native picture-in-picture, remote key navigation, system
 * bars and a media plugin. configureFlutterEngine wires the plugin and two method channels, and
 * cleanUpFlutterEngine detaches them and resets the shared flags. Dart sets playbackActive,
 * liveOwner and pipAspectRatio through handleMethodCall. Lifecycle callbacks read these to decide
 * on PiP entry, focus and hiding or restoring bars, and report PiP state back. Permission results
 * resume a media request parked in the plugin.
 */
package com.example.tv_king

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.support.v4.media.session.h_2
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowInsetsController

import androidx.media3.exoplayer.analytics.z_2

import app.keys.FlutterKeys

import app.media.stream.MediaPlugin

import app.ui.DisplayListener
import app.ui.SavedSystemUi

import com.renrelix.native_video_player.logic.AppForeground

import g0.ViewCompat
import g0.WindowInsetsControllerImpl.Companion.NAVIGATION_BARS
import g0.WindowInsetsControllerImpl.Companion.STATUS_BARS
import g0.WindowInsetsControllerImpl20
import g0.WindowInsetsControllerImpl26
import g0.WindowInsetsControllerImpl30
import g0.WindowInsetsControllerImpl35

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Objects

import kotlin.math.roundToInt

class MainActivity : FlutterFragmentActivity() {
    var plugin: MediaPlugin? = null
    var methodChannel: MethodChannel? = null
    /**
     * enterPip needs this true, while requestFlutterFocus backs off when it is true.
     */
    var playbackActive = false
    /**
     * When non-null, updateSystemBars takes its hiding branch, and only the same owner can clear
     * it.
     */
    var liveOwner: Int? = null
    /**
     * True from onStart or onResume until onStop, so it tracks started rather than resumed; Dart
     * receives it as visible.
     */
    var resumed = false
    var focusEnabled = false
    /**
     * Captured when live fullscreen starts and consumed once when it ends.
     */
    var savedSystemUi: SavedSystemUi? = null
    /**
     * Kept even if it cannot be applied at once, so a later enterPip uses the last setAspectRatio
     * value.
     */
    var pipAspectRatio: Rational = Rational(16, 9)

    val displayListener = DisplayListener(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        android.util.Log.i("ZunoStartup", "native.plugins.begin")
        super.configureFlutterEngine(flutterEngine)
        plugin = MediaPlugin(
            Objects.requireNonNull(flutterEngine.dartExecutor.binaryMessenger),
            Objects.requireNonNull(applicationContext),
            this
        )
        flutterEngine.renderer.addIsDisplayingFlutterUiListener(displayListener)
        android.util.Log.i("ZunoStartup", "native.plugins.end")

        val keysChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.sevenmotion.zuno/field_keys"
        )
        keysChannel.setMethodCallHandler(z_2(16))
        // Stored globally so dispatchKeyEvent can send moves over this channel.
        FlutterKeys.channel = keysChannel

        val pipChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.sevenmotion.zuno/pip"
        )
        pipChannel.setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
        // Kept so lifecycle callbacks can push onPipModeChanged to Dart.
        methodChannel = pipChannel
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.renderer.removeIsDisplayingFlutterUiListener(displayListener)
        focusEnabled = false
        FlutterKeys.channel?.setMethodCallHandler(null)
        FlutterKeys.channel = null
        FlutterKeys.enabled = false
        // Clearing liveOwner first sends updateSystemBars down its restore branch, bringing back
        // bars saved for live fullscreen.
        liveOwner = null
        updateSystemBars()
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        playbackActive = false
        plugin?.let { p ->
            p.active = false
            p.channel.setMethodCallHandler(null)
            p.pendingRequest = null
        }
        plugin = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With capture on, vertical D-pad, page, channel and Enter keys become move calls, with
        // Enter counting as down; for example CHANNEL_UP sends move with up.
        if (FlutterKeys.enabled) {
            val action = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> "up"
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> "down"
                KeyEvent.KEYCODE_PAGE_UP -> "up"
                KeyEvent.KEYCODE_PAGE_DOWN -> "down"
                KeyEvent.KEYCODE_CHANNEL_UP -> "up"
                KeyEvent.KEYCODE_CHANNEL_DOWN -> "down"
                else -> null
            }
            if (action != null) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    FlutterKeys.channel?.invokeMethod("move", action)
                }
                // Both down and up of a mapped key are consumed, but only down sends a move, so
                // one press moves once.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    fun enterPip(): Boolean {
        // Requires active playback, a started activity, PiP support and an activity that is not
        // ending.
        if (!playbackActive || !resumed || !isPipSupported() || isFinishing || isDestroyed) {
            return false
        }
        if (isInPip()) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // A RuntimeException reports false, so onUserLeaveHint falls back to AppForeground.
        return try {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(pipAspectRatio)
                .build()
            enterPictureInPictureMode(params)
        } catch (_: RuntimeException) {
            false
        }
    }

    override fun onPause() {
        // While in PiP the pause is not passed to AppForeground; onStop still reports the stop.
        if (!isInPip()) {
            AppForeground.onPause()
        }
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onStop() {
        resumed = false
        AppForeground.onStop()
        notifyPipModeChanged()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID)?.defaultFocusHighlightEnabled = false
        }
        resumed = true
        // In PiP the activity can be started without being resumed, so the resume is also reported
        // here.
        if (isInPip()) {
            AppForeground.onResume()
        }
        notifyPipModeChanged()
    }

    override fun onResume() {
        AppForeground.onResume()
        resumed = true
        super.onResume()
        notifyPipModeChanged()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Bars are reapplied only on leaving PiP, because updateSystemBars skips while in PiP.
        if (!isInPictureInPictureMode) {
            updateSystemBars()
        }
        notifyPipModeChanged()
    }

    override fun onUserLeaveHint() {
        // Home during playback tries PiP first; AppForeground hears of the leave only if PiP was
        // not entered.
        if (!enterPip()) {
            AppForeground.onUserLeaveHint()
        }
        super.onUserLeaveHint()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        AppForeground.onWindowFocus(hasFocus)
        if (hasFocus) {
            requestFlutterFocus()
            updateSystemBars()
        }
    }

    fun requestFlutterFocus() {
        // Each guard returns silently; a view already holding focus keeps it, and playback or PiP
        // leave focus alone.
        if (!focusEnabled) return
        if (!hasWindowFocus()) return
        if (currentFocus != null) return
        if (playbackActive || isInPip()) return
        if (isFinishing || isDestroyed) return
        val view = findViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID) ?: return
        if (!view.isAttachedToWindow || !view.isShown) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID)?.defaultFocusHighlightEnabled = false
        }
        if (view.requestFocus()) {
            android.util.Log.i("ZunoStartup", "native.flutterViewFocused")
        }
    }

    /**
     * Below Android O this is false without reading the mode.
     */
    fun isInPip(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode

    fun getPipState(): Map<String, Boolean> {
        return mapOf("inPip" to isInPip(), "visible" to resumed)
    }

    fun notifyPipModeChanged() {
        // Skipped when the pip channel is unset, as after cleanup.
        methodChannel?.invokeMethod("onPipModeChanged", getPipState())
    }

    fun isPipSupported(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? android.app.UiModeManager
        // TV UI mode or a leanback device is refused even if the PiP feature exists.
        if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return false
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return false
        return packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    @Suppress("DEPRECATION")
    fun updateSystemBars() {
        if (isInPip()) return
        // With no owner and nothing saved, there is neither a hide nor a restore to do.
        if (liveOwner == null && savedSystemUi == null) return
        val controller = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsetsControllerImpl35(window, h_2(window.decorView))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerImpl30(window, h_2(window.decorView))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowInsetsControllerImpl26(window, h_2(window.decorView))
        } else {
            WindowInsetsControllerImpl20(window, h_2(window.decorView))
        }
        if (liveOwner != null) {
            // Remember the bar state once before hiding the bars
            if (savedSystemUi == null) {
                val decor = window.decorView
                // If insets cannot be read, nothing is touched and savedSystemUi stays null, so
                // the next call retries the capture.
                val insets = ViewCompat.getRootWindowInsets(decor) ?: return
                // The same two types are shown or hidden again on restore: status, then navigation.
                val statusVisible = insets.impl.isVisible(STATUS_BARS)
                val navVisible = insets.impl.isVisible(NAVIGATION_BARS)
                val behavior = controller.getSystemBarsBehavior()
                savedSystemUi = SavedSystemUi(behavior, statusVisible, navVisible)
            }
            // Applied on every call with an owner while the capture happens once, so switching
            // owners keeps the state from before fullscreen.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            controller.hide(STATUS_BARS or NAVIGATION_BARS)
        } else {
            val saved = savedSystemUi ?: return
            // Cleared first so a repeated call without an owner returns early instead of
            // reapplying.
            savedSystemUi = null
            controller.setSystemBarsBehavior(saved.behavior)
            if (saved.statusVisible) {
                controller.show(STATUS_BARS)
            } else {
                controller.hide(STATUS_BARS)
            }
            if (saved.navVisible) {
                controller.show(NAVIGATION_BARS)
            } else {
                controller.hide(NAVIGATION_BARS)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val p = plugin ?: return
        // Other request codes reach only the base class.
        if (requestCode != MediaPlugin.STORAGE_REQUEST_CODE) return
        val pending = p.pendingRequest ?: return
        // Cleared before answering so the parked result gets at most one reply here.
        p.pendingRequest = null
        val result = pending.second
        // An empty grantResults counts as denial; on denial the error is sent only while the
        // plugin is active.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val args = pending.first
            // On grant, the parked arguments and result go to processMediaListOnIo on the IO
            // executor.
            MediaPlugin.ioExecutor.execute { p.processMediaListOnIo(args, result) }
        } else if (p.active) {
            result.error("PERMISSION_DENIED", "Accès au dossier Movies refusé", null)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0

        @JvmStatic
        fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "enterPip" -> result.success(activity.enterPip())
                "isPipSupported" -> result.success(activity.isPipSupported())
                "isInPipMode" -> result.success(activity.isInPip())
                "getPipState" -> result.success(activity.getPipState())
                "castHome" -> {
                    // Cleared first so enterPip refuses while the task moves back; the reply is
                    // the result of moveTaskToBack.
                    activity.playbackActive = false
                    result.success(activity.moveTaskToBack(true))
                }
                "setPlaybackActive" -> {
                    // Comparing with true makes a missing or non-boolean argument false.
                    activity.playbackActive = call.argument<Any>("active") == true
                    result.success(true)
                }
                "setLiveFullscreen" -> {
                    val owner = call.argument<Int>("owner")
                    val active = call.argument<Any>("active") == true
                    // A null owner changes nothing. Activation replaces any owner, but
                    // deactivation clears only a matching one, so a stale owner cannot end a newer
                    // fullscreen.
                    if (owner != null) {
                        if (active) {
                            activity.liveOwner = owner
                            activity.updateSystemBars()
                        } else if (activity.liveOwner == owner) {
                            activity.liveOwner = null
                            activity.updateSystemBars()
                        }
                    }
                    result.success(null)
                }
                "setAspectRatio" -> {
                    // Missing values default to 16 and 9; a non-finite or non-positive ratio
                    // resets to 16:9, then it is clamped and scaled over 10000. Example: 1920 by
                    // 800 gives 2.4, clamped to 2.39, stored as 23900/10000; 1 by 0 gives
                    // 17778/10000.
                    val numerator = call.argument<Number>("num")?.toDouble() ?: DEFAULT_PIP_RATIO_NUMERATOR
                    val denominator = call.argument<Number>("den")?.toDouble() ?: DEFAULT_PIP_RATIO_DENOMINATOR
                    var ratio = numerator / denominator
                    if (!ratio.isFinite() || ratio <= 0.0) {
                        ratio = DEFAULT_PIP_RATIO_NUMERATOR / DEFAULT_PIP_RATIO_DENOMINATOR
                    }
                    ratio = ratio.coerceIn(PIP_MIN_ASPECT_RATIO, PIP_MAX_ASPECT_RATIO)
                    val numeratorInt = (ratio * PIP_RATIO_SCALE).roundToInt()
                    activity.pipAspectRatio = Rational(numeratorInt, PIP_RATIO_SCALE)
                    var applied = false
                    // Applied at once only on Android O or later with PiP supported; the reply is
                    // true only when setPictureInPictureParams did not throw.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isPipSupported()) {
                        try {
                            activity.setPictureInPictureParams(
                                PictureInPictureParams.Builder()
                                    .setAspectRatio(activity.pipAspectRatio)
                                    .build()
                            )
                            applied = true
                        } catch (_: RuntimeException) {
                        }
                    }
                    result.success(applied)
                }
                else -> result.notImplemented()
            }
        }

        /**
         * Denominator of the stored Rational, giving four decimal places of ratio.
         */
        private const val PIP_RATIO_SCALE = 10000
        private const val PIP_MIN_ASPECT_RATIO = 0.42
        private const val PIP_MAX_ASPECT_RATIO = 2.39
        private const val DEFAULT_PIP_RATIO_NUMERATOR = 16.0
        private const val DEFAULT_PIP_RATIO_DENOMINATOR = 9.0
    }
}
