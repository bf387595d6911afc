/*
 * MainActivity started with the Flutter stand-in and driven as Dart and the system do (publishing
 * is in app.media.stream.MediaPluginTest), then handleMethodCall's rules:
 * setAspectRatio clamping and the live fullscreen owner rules.
 */
package com.example.tv_king

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowInsets.Type.navigationBars
import android.view.WindowInsets.Type.statusBars
import app.keys.FlutterKeys
import com.renrelix.native_video_player.logic.AppForeground
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import testing.DartSide

/**
 * Each test starts MainActivity through DartSide and talks to it over the same method channels
 * Dart uses, so every result comes from the activity's own channel handlers and lifecycle
 * callbacks.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Method channel for the picture-in-picture and live fullscreen calls; pip() and fullscreen()
     * both go through it.
     */
    private val pip = "com.sevenmotion.zuno/pip"
    /**
     * Channel of the key capture switch; captured remote keys come back on it as "move" events.
     */
    private val keys = "com.sevenmotion.zuno/field_keys"

    /**
     * Robolectric reports no PiP feature by default, so tests that need enterPip to succeed add it
     * to the shadow package manager. The last test keeps the default on purpose.
     */
    private fun DartSide.withPipFeature() = apply {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    }

    /**
     * Sends one call and returns its reply value; the !! fails the test if the call got no reply
     * at all.
     */
    private fun DartSide.pip(method: String, args: Any? = null) = call(pip, method, args)!!.value

    /**
     * Owner may be null, which the activity ignores, as
     * setAspectRatioClampsAndLiveFullscreenOwnerRules shows.
     */
    private fun DartSide.fullscreen(owner: Int?, active: Boolean) = pip("setLiveFullscreen", mapOf("owner" to owner, "active" to active))

    /** Whether the status and navigation bars show, as the window insets that g0 reads tell. */
    private fun DartSide.bars() = activity.window.decorView.rootWindowInsets.let {
        // Ordered status bar first, then navigation bar.
        listOf(it.isVisible(statusBars()), it.isVisible(navigationBars()))
    }

    /**
     * Installs the HostSurfaceView shadow, as NativeVideoViewTest does, for the player view this
     * test creates.
     */
    @Config(shadows = [driver.HostSurfaceView::class])
    @Test fun startRegistersPluginsAndChannelsAndFirstFrameEnablesFocus() {
        val dart = DartSide().start()
        dart.view(1)                                                 // the player plugin's factory
        // Disposing succeeds, so the view's channel native_video_player/1 was registered by the
        // factory.
        assertEquals("success", dart.call("native_video_player/1", "dispose")!!.kind)
        // The key channel answers success, so it is registered at start.
        assertEquals("success", dart.call(keys, "setEnabled", mapOf("enabled" to false))!!.kind)
        assertEquals(false, dart.pip("isInPipMode"))
        // send does not block: isPublished answers later, so the reply slot media[0] is polled for
        // up to 5 s.
        val media = dart.send("com.sevenmotion.zuno/media", "isPublished", mapOf("names" to listOf("x.mp4")))
        assertTrue(dart.waitUntil(5000) { media[0] != null })
        // A file that is not published maps to false.
        assertEquals(mapOf("x.mp4" to false), media[0]!!.value)
        assertTrue(dart.activity.focusEnabled)                       // set by DisplayListener on the first frame
    }

    @Test fun pipChannelAndOnPipModeChanged() {
        val dart = DartSide().start().withPipFeature()
        val activity = dart.activity
        assertEquals(true, dart.pip("isPipSupported"))
        assertEquals(false, dart.pip("enterPip"))                   // playback not active
        assertEquals(true, dart.pip("setPlaybackActive", mapOf("active" to true)))
        // 4:3 lies inside the clamp range and passes unchanged; the call answers true here because
        // the feature is present.
        assertEquals(true, dart.pip("setAspectRatio", mapOf("num" to 4, "den" to 3)))
        assertEquals(true, dart.pip("enterPip"))
        assertEquals(true, dart.pip("isInPipMode"))
        assertEquals(mapOf("inPip" to true, "visible" to true), dart.pip("getPipState"))
        // Stopping while in PiP keeps inPip true but marks the window not visible; last() reads
        // the state after each step.
        dart.controller.pause().stop()
        assertEquals(mapOf("inPip" to true, "visible" to false), dart.events(pip, "onPipModeChanged").last())
        // The shadow's flag is cleared before the callback, so the activity's own
        // isInPictureInPictureMode check reads false.
        ReflectionHelpers.setField(shadowOf(activity as Activity), "isInPictureInPictureMode", false)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertEquals(mapOf("inPip" to false, "visible" to false), dart.events(pip, "onPipModeChanged").last())
        // Restarting and resuming brings visible back while inPip stays false.
        dart.controller.restart().resume()
        assertEquals(mapOf("inPip" to false, "visible" to true), dart.events(pip, "onPipModeChanged").last())
        // castHome answers true and also clears playbackActive, so the next enterPip is refused as
        // if playback had never been active.
        assertEquals(true, dart.pip("castHome"))
        assertFalse(activity.playbackActive)
        assertEquals(false, dart.pip("enterPip"))
    }

    /**
     * Insets start with both bars showing; hiding is tied to the owner id sent with active true.
     */
    @Test fun liveFullscreenHidesBarsUntilItsOwnerEndsIt() {
        val dart = DartSide().start()
        assertEquals(listOf(true, true), dart.bars())
        dart.fullscreen(1, true)
        assertEquals(listOf(false, false), dart.bars())
        dart.fullscreen(2, false)                                    // not the owner
        assertEquals(listOf(false, false), dart.bars())
        // Only the owner that hid the bars can show them again.
        dart.fullscreen(1, false)
        assertEquals(listOf(true, true), dart.bars())
    }

    @Test fun keyCaptureTurnsKeysIntoMoves() {
        val dart = DartSide().start()
        val activity = dart.activity
        // Codes that reach the Flutter view's own key listener, that is, keys the activity did not
        // consume. Only ACTION_DOWN is recorded, so each press counts once.
        val reached = mutableListOf<Int>()
        activity.requireViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID).setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN) reached += code
            // Returning false lets the event carry on past the listener as usual.
            false
        }
        // Each press dispatches a down and then an up, and returns both dispatch results.
        fun press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { activity.dispatchKeyEvent(KeyEvent(it, code)) }
        dart.call(keys, "setEnabled", mapOf("enabled" to true))
        // Both halves of a captured key are consumed, so the view's listener never sees DPAD_UP.
        assertEquals(listOf(true, true), press(KeyEvent.KEYCODE_DPAD_UP))
        // CHANNEL_DOWN is captured as the "down" move.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        press(KeyEvent.KEYCODE_DPAD_LEFT)                            // not mapped
        dart.call(keys, "setEnabled", mapOf("enabled" to "yes"))     // not true: capture off
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Only the two presses made while capture was on produce moves.
        assertEquals(listOf("up", "down"), dart.events(keys, "move"))
        // The unmapped key and the key pressed after capture went off both reach the view.
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN), reached)
    }

    @Test fun lifecycleReachesAppForegroundAndUserLeaveTriesPipFirst() {
        val dart = DartSide().start().withPipFeature()
        // Records each background flag that AppForeground passes to the first watcher callback.
        val away = mutableListOf<Boolean>()
        // The id is unwatched in finally, so this listener does not outlive the test even when an
        // assertion fails.
        val id = AppForeground.watch({ away += it }, {}, {})
        try {
            // pause reports away (true), resume reports back (false).
            dart.controller.pause().resume()
            // Leaving with no active playback reports away and enters no PiP, so reopening is not
            // allowed.
            dart.controller.userLeaving()
            assertFalse(AppForeground.allowsReopen())
            dart.controller.windowFocusChanged(true)                 // focus back, not paused: in front
            dart.pip("setPlaybackActive", mapOf("active" to true))
            dart.controller.userLeaving()                            // enters PiP instead
            assertTrue(dart.activity.isInPip())
            dart.controller.pause()                                  // not reported in PiP
            // In PiP the app counts as able to reopen.
            assertTrue(AppForeground.allowsReopen())
            dart.controller.stop()
            // The five entries are pause, resume, first user leave, focus back and stop; the PiP
            // leave and the pause in PiP add nothing.
            assertEquals(listOf(true, false, true, false, true), away)
        } finally {
            AppForeground.unwatch(id)
        }
    }

    @Test fun destroyCleansUpChannelsBarsAndFlags() {
        val dart = DartSide().start()
        val activity = dart.activity
        // Kept before destroy, since destroy clears activity.plugin.
        val plugin = activity.plugin!!
        // Kept so the requested bar visibility can still be read after destroy.
        val insets = activity.window.insetsController!!
        dart.call(keys, "setEnabled", mapOf("enabled" to true))
        dart.pip("setPlaybackActive", mapOf("active" to true))
        dart.fullscreen(3, true)
        // Masked to the two bar types: 0 means owner 3's live fullscreen asked for both bars to be
        // hidden.
        assertEquals(0, insets.requestedVisibleTypes and (statusBars() or navigationBars()))
        // Fullscreen is never ended by its owner here, so destroy alone has to give the bars back.
        dart.controller.pause().stop().destroy()
        assertEquals(statusBars() or navigationBars(), insets.requestedVisibleTypes and (statusBars() or navigationBars()))
        assertNull(FlutterKeys.channel)
        assertFalse(FlutterKeys.enabled)
        assertNull(activity.methodChannel)
        assertNull(activity.plugin)
        assertFalse(plugin.active)
        assertFalse(activity.playbackActive || activity.focusEnabled)
        // The ?: makes this one assertion cover both the live owner and the saved system UI state.
        assertNull(activity.liveOwner ?: activity.savedSystemUi)
    }

    @Test fun setAspectRatioClampsAndLiveFullscreenOwnerRules() {
        val dart = DartSide().start()                               // no PiP feature: kept, not applied
        val activity = dart.activity
        // Each call answers false because the PiP feature is absent, yet the clamped ratio is
        // still stored in pipAspectRatio.
        fun ratio(args: Map<String, Any>): Rational {
            assertEquals(false, dart.pip("setAspectRatio", args))
            return activity.pipAspectRatio
        }
        // 1920/800 is 2.4, above the 2.39 ceiling, so 23900/10000 is stored.
        assertEquals(Rational(23900, 10000), ratio(mapOf("num" to 1920, "den" to 800)))
        // 1/10 is 0.1, below the 0.42 floor, so 4200/10000 is stored.
        assertEquals(Rational(4200, 10000), ratio(mapOf("num" to 1, "den" to 10)))
        // With num and den missing, the ratio falls back to 1.7778.
        assertEquals(Rational(17778, 10000), ratio(mapOf()))
        // A Double numerator is accepted: 5.0/4 is 1.25.
        assertEquals(Rational(12500, 10000), ratio(mapOf("num" to 5.0, "den" to 4)))
        // A zero denominator falls back to the same default as missing values.
        assertEquals(Rational(17778, 10000), ratio(mapOf("num" to 1, "den" to 0)))

        // With a null owner nothing is recorded and the bars stay.
        dart.fullscreen(null, true)
        assertNull(activity.liveOwner)
        assertEquals(listOf(true, true), dart.bars())
        dart.fullscreen(1, true)
        dart.fullscreen(2, true)                                     // takes over; state kept from before
        dart.fullscreen(1, false)                                    // stale owner
        assertEquals(2, activity.liveOwner)
        assertEquals(listOf(false, false), dart.bars())
        dart.fullscreen(2, false)
        assertEquals(listOf(true, true), dart.bars())
        // A non-Boolean active value reads as false.
        dart.pip("setPlaybackActive", mapOf("active" to 1))
        assertFalse(activity.playbackActive)
    }
}
