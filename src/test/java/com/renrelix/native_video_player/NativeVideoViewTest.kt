/*
 * The native video player plugin's jobs, one short test each, driven as Dart
 * drives them: MainActivity starts with the Flutter stand-in, views come from the registered
 * factory, and calls and events cross the view's channel "native_video_player/<id>". Media are
 * temp files of random bytes, which the Media3 stand-in plays as H.264 25 fps + AAC (1 MB = 11.52 s).
 */
package com.renrelix.native_video_player

import android.media.AudioManager
import android.os.SystemClock
import android.view.Display
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AiPreflightGate
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.HybridHdr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import testing.DartSide
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random

/**
 * Each test starts its own DartSide and opens views on it; tearDown disposes those views and
 * resets the global switches, so later tests start from defaults.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [driver.HostSurfaceView::class])
class NativeVideoViewTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh DartSide.
     */
    private val dart = DartSide()
    /**
     * Ids of every view created, so tearDown can dispose each one.
     */
    private val views = ArrayList<Int>()

    /**
     * Random is seeded with the size, so files of equal size hold the same bytes; deleteOnExit
     * removes them after the run.
     */
    private fun media(bytes: Int = 1_000_000) =
        File.createTempFile("nvv", ".mp4").apply { deleteOnExit(); writeBytes(Random(bytes).nextBytes(bytes)) }
    private fun url(file: File) = "file://" + file.path
    private fun view(id: Int = 1, args: Map<String, Any?> = emptyMap()) = dart.view(id, args).also { views += id }
    private fun call(method: String, args: Any? = null, id: Int = 1) = dart.call("native_video_player/$id", method, args)!!
    /**
     * Fails with the method name and the error message unless the reply is success, then returns
     * the reply value.
     */
    private fun ok(method: String, args: Any? = null, id: Int = 1): Any? =
        call(method, args, id).also { assertEquals("$method: ${it.message}", "success", it.kind) }.value
    /**
     * Every argument sent on that event method of the view's channel, in order.
     */
    private fun ev(method: String, id: Int = 1) = dart.events("native_video_player/$id", method)
    private fun diag(id: Int = 1) = ev("audioDiag", id).map { it.toString() }
    /**
     * dart.waitUntil polls check for up to ms; on timeout the test fails with the label.
     */
    private fun await(what: String, ms: Long = 8000, check: () -> Boolean) =
        assertTrue("timed out: $what", dart.waitUntil(ms, check))
    /** Opens file on view id and waits for the next first frame. */
    private fun play(file: File = media(), vod: Boolean = false, id: Int = 1) {
        // Counting first frames before setUrl makes the wait end only on a frame from this source.
        val frames = ev("firstFrame", id).size
        ok("setUrl", mapOf("url" to url(file), "vod" to vod), id)
        await("first frame") { ev("firstFrame", id).size > frames }
    }

    /**
     * These switches are global fields that tests turn on through the channel; left on, they would
     * change every later test.
     */
    @After fun tearDown() {
        views.forEach { dart.call("native_video_player/$it", "dispose") }
        AudioFixes.immediateHandoff = false; AudioFixes.androidFocus = false; AudioFixes.probe = false
        AudioFixes.keepFfmpeg = false; AudioFixes.preferPlatformAac = false
        HeldFrame.legacy = false; HybridHdr.manual = false; HybridHdr.autoOff = false
        AacRoute.sessionWide = false; AppForeground.flutterOnly = false
    }

    @Test fun firstDisplayedFlutterFrameOpensAiPreflightGate() {
        // create() alone registers the plugin's UI, which keeps the gate closed.
        dart.controller.create()
        var ran = 0
        AiPreflightGate.runWhenOpen { ran++ }
        assertEquals("the plugin's UI registration holds the gate until a frame shows", 0, ran)
        // Only after the activity becomes visible and the looper idles is a frame shown, which
        // opens the gate and runs the queued block once.
        dart.controller.start().postCreate(null).resume().visible()
        dart.idle()
        assertEquals(1, ran)
    }

    @Test fun factoryReadsFlagsAndRegistersTheView() {
        dart.start()
        val registered = NativeVideoView.owners.registeredCount
        view(1, mapOf("recordingTap" to true, "novaTubeAutoQuality" to true))
        view(2, mapOf("recordingTap" to "yes"))
        dart.idle()
        // Each created view adds one registration.
        assertEquals(registered + 2, NativeVideoView.owners.registeredCount)
        assertTrue("caps posted after construction", ev("imageCaps").isNotEmpty())
        val path = File.createTempFile("nvv", ".mp4").path
        // Only a Boolean true builds a recording tap: with one, no source yet means no data.
        assertEquals("no_data", ok("startRecording", path))
        // View 2's flag was the string "yes", so it has no tap and its start answers failed.
        assertEquals("failed", ok("startRecording", path, 2))
        // Both views watch AppForeground.
        dart.controller.pause(); dart.idle()
        dart.controller.resume(); dart.idle()
        // Pause reports true, then resume reports false, on both views.
        assertEquals(listOf(true, false), ev("appBackground", 1))
        assertEquals(listOf(true, false), ev("appBackground", 2))
    }

    @Test fun setUrlReachesFirstFrameAndCadence() {
        dart.start(); view()
        // setUrl without a url is refused with the error code no_url.
        assertEquals("no_url", call("setUrl", mapOf("vod" to true)).code)
        play(vod = true)
        // The first event after opening is buffering true.
        assertEquals(true, ev("buffering").first())
        assertTrue(ev("playing").contains(true))
        assertEquals(listOf(mapOf("type" to "audio", "group" to 1, "index" to 0, "language" to "und", "label" to null,
            "channels" to 2, "selected" to true, "roleFlags" to 0)), ev("tracks").last())
        assertEquals(mapOf("width" to 1280, "height" to 720, "origin" to "renderer_callback"), ev("videoSize").last())
        // Each new positive duration goes out once; the frame cadence needs a 4 s window.
        await("cadence", 8000) { ev("videoCadence").isNotEmpty() }
        // The duration was sent exactly once, although many events followed it.
        assertEquals(listOf(11_520L), ev("duration"))
        val cadence = ev("videoCadence").last() as Map<*, *>
        // The cadence window covers at least 4 s and counts frames.
        assertTrue("$cadence", cadence["windowMs"] as Long >= 4000 && cadence["renderedFrames"] as Int > 0)
    }

    @Test fun playPauseSeekTo() {
        dart.start(); view(); play(vod = true)
        ok("pause")
        await("paused") { ev("playing").last() == false }
        // 99 s is past the end, so the reported position is the duration.
        ok("seekTo", mapOf("ms" to 99_000))
        assertEquals("clamped to the duration", 11_520L, ev("position").last())
        ok("seekTo", mapOf("ms" to 5_000))
        assertEquals(5_000L, ev("position").last())
        ok("play")
        // Playback resumes from the 5 s seek point and moves forward.
        await("playing from 5 s") { ev("playing").last() == true && ev("position").last() as Long > 5_000 }
    }

    @Test fun selectTrackAndDisableText() {
        dart.start(); view(); play()
        // The stream has one audio group, id 1, with a single track at index 0, so this is the
        // only valid pair.
        ok("selectTrack", mapOf("group" to 1, "index" to 0))
        val badIndex = call("selectTrack", mapOf("group" to 1, "index" to 3))
        // A bad index and a bad group give the same code with different messages.
        assertEquals("bad_track" to "piste inconnue", badIndex.code to badIndex.message)
        val badGroup = call("selectTrack", mapOf("group" to 9, "index" to 0))
        assertEquals("bad_track" to "groupe inconnu", badGroup.code to badGroup.message)
        ok("disableText")
        // Turning text off sends an empty cue.
        assertEquals("", ev("cues").last())
    }

    @Test fun engineSwitchesAndAacRoute() {
        dart.start(); view()
        val source = media()
        // Records a codec failure for this URL; the last step shows it taking effect once
        // keepFfmpeg is off.
        AacRoute.markFailed(url(source), AacRoute.Reason.CODEC_ERROR, 1)
        ok("setKeepFfmpeg", true)
        play(source, vod = true)
        assertTrue("keepFfmpeg ignores the record", diag().none { it.startsWith("Repli") })
        ok("seekTo", mapOf("ms" to 6_000))
        // Position events counted now, so the check after the reopen looks only at newer ones.
        val positions = ev("position").size
        ok("setEngine", "software")
        assertEquals(mapOf("name" to "software", "ffmpegVideo" to false), ev("engine").last())
        // Switching to software reopens the source once.
        assertEquals(1, ev("reopen").size)
        await("position after reopen") { ev("position").size > positions }
        assertTrue("reopened at the saved position: ${ev("position")}", ev("position").drop(positions).all { it as Long >= 6_000 })
        ok("setEngine", "ffmpeg")
        // ffmpeg is refused: the engine stays software, the refusal is named, and no reopen
        // follows.
        assertEquals(mapOf("name" to "software", "ffmpegVideo" to false, "rejected" to "ffmpeg"), ev("engine").last())
        assertEquals(1, ev("reopen").size)
        ok("setPreferPlatformAac", true)
        assertTrue(AudioFixes.preferPlatformAac)
        ok("setKeepFfmpeg", false)
        // Reopening the same URL with keepFfmpeg off applies the failure recorded at zap 1.
        ok("setUrl", mapOf("url" to url(source), "vod" to true))
        assertTrue(diag().last { it.startsWith("Repli") }
            .startsWith("Repli : cette chaîne est jouée par le décodeur AAC de la box (erreur du décodeur FFmpeg au zap n°1 ;"))
    }

    @Test fun processWideSwitches() {
        dart.start(); view(); play()
        // Each method takes Boolean true and sets one of the global flags checked just below.
        for (method in listOf("setImmediateHandoff", "setLegacyHoldFrame", "setHdrCompat", "setHybridHdrOff",
            "setSessionWideFallback", "setBackgroundFlutterOnly", "setAndroidFocus")) ok(method, true)
        assertTrue(AudioFixes.immediateHandoff && HeldFrame.legacy && HybridHdr.manual && HybridHdr.autoOff &&
            AacRoute.sessionWide && AppForeground.flutterOnly && AudioFixes.androidFocus)
        // flutterOnly: the view hears of the background but is left for Dart to suspend.
        dart.controller.pause(); dart.idle()
        // The background event arrives, but no stop diagnostic is written and playback goes on.
        assertEquals(true, ev("appBackground").last())
        assertTrue(diag().none { it.startsWith("Arr") })
        assertEquals(true, ev("playing").last())
        dart.controller.resume(); dart.idle()
        // Any non-Boolean value turns the switch off.
        ok("setBackgroundFlutterOnly", "yes")
        assertFalse("a non-Boolean reads as false", AppForeground.flutterOnly)
    }

    @Test fun clearVoiceJoinsTheAudioChain() {
        dart.start(); val nativeView = view(); play()
        // Exactly one ClearVoiceProcessor sits in the view's audio chain.
        val clearVoice = nativeView.audioChain.audioProcessors.filterIsInstance<ClearVoiceProcessor>().single()
        assertFalse(clearVoice.isActive)
        ok("setClearVoice", true)
        // The flag changes at once, while isActive waits for a configure.
        assertTrue(clearVoice.enabled)
        // The reopen configures it with the stream's 16-bit PCM.
        await("clear voice active") { clearVoice.isActive }
        await("diagnostic") { diag().any { it.contains("Voix claire : oui") } }
        ok("setClearVoice", false)
        assertFalse(clearVoice.enabled)
    }

    @Test fun recordingWritesAnMp4() {
        // Only view 1 has a recording tap; play() opens the media on view 1.
        dart.start(); view(1, mapOf("recordingTap" to true)); view(2); play()
        // The temp file is deleted and recreated as a directory to hold rec.mp4.
        val out = File(File.createTempFile("nvv", "").apply { delete(); mkdirs(); deleteOnExit() }, "rec.mp4")
        // send returns at once; started[0] is filled when the reply arrives.
        val started = dart.send("native_video_player/1", "startRecording", out.path)
        await("recording started") { started[0] != null }
        assertTrue("ok answers the duration: ${started[0]!!.value}", started[0]!!.value is Long)
        // Lets 1.5 s of playback go into the recording.
        dart.pass(1500)
        val stopped = dart.send("native_video_player/1", "stopRecording")
        await("recording sealed") { stopped[0] != null }
        // Stopping answers a positive duration.
        assertTrue("${stopped[0]!!.value}", stopped[0]!!.value as Long > 0)
        val bytes = out.readBytes()
        // ISO-8859-1 maps each byte to one char, so box names can be found by text search and
        // match offsets equal byte offsets.
        val text = String(bytes, Charsets.ISO_8859_1)
        for (box in listOf("ftyp", "mdat", "moov", "avc1", "mp4a")) assertTrue(box, text.contains(box))
        // Each match points at the stsz type; 12 bytes on, past version/flags and the sample size,
        // lies the sample count.
        val samples = Regex("stsz").findAll(text).map { ByteBuffer.wrap(bytes, it.range.first + 12, 4).int }.toList()
        // One stsz per track, video and audio.
        assertEquals(2, samples.size)
        assertTrue("$samples", samples.all { it >= 10 })
        // Without a tap: start fails and stop reports a zero duration.
        assertEquals("failed", ok("startRecording", out.path, 2))
        assertEquals(0L, ok("stopRecording", null, 2))
    }

    @Test fun suspendResumeCastAndSilence() {
        dart.start(); view(); play(vod = true)
        ok("suspend")
        assertTrue("no-op in the foreground", diag().none { it.startsWith("Arr") })
        // With flutterOnly on, suspend takes effect even though the view was in the foreground
        // before.
        ok("setBackgroundFlutterOnly", true)
        ok("suspend")
        assertTrue(diag().contains("Arrière-plan : lecture arrêtée, décodeur et sortie son rendus, focus rendu."))
        assertEquals(false, ev("playing").last())
        ok("resume")
        assertTrue(diag().contains("Retour : chaîne rouverte proprement (nouveau décodeur, nouvelle sortie son)."))
        // resume reopens the channel, so a second first frame follows.
        await("resumed") { ev("firstFrame").size == 2 }
        // suspendForCast stops playback.
        ok("suspendForCast")
        assertEquals(false, ev("playing").last())
        // During the cast a new source is only stored, and opened by resumeAfterCast.
        val zaps = diag().count { it.startsWith("Zap") }
        ok("setUrl", mapOf("url" to url(media(400_000)), "vod" to true))
        // No new Zap diagnostic, so the source was only stored, not opened.
        assertEquals(zaps, diag().count { it.startsWith("Zap") })
        ok("resumeAfterCast")
        // The third first frame comes from the stored 400 KB file, reported as 4.6 s long.
        await("cast source playing") { ev("firstFrame").size == 3 && ev("duration").contains(4_600L) }
        ok("silence")
        assertEquals(false, ev("playing").last())
        // silence stops playback and reports an empty track list.
        assertEquals(emptyList<Any>(), ev("tracks").last())
    }

    @Test fun audioProbeReportsItsFindings() {
        dart.start(); view(); play()
        // The diagnostic says the channel is reopened to attach the probe.
        ok("setAudioProbe", true)
        assertTrue(diag().contains("Sonde : allumée. On rouvre la chaîne pour la brancher, sans changer les échantillons."))
        // Readings arrive as indented lines inside a diagnostic.
        await("probe readings") { diag().any { it.contains("\n  sortie du décodeur : ") } }
        ok("setAudioProbe", false)
        // Once it is off, the latest diagnostic carries no probe section.
        assertFalse(diag().last().contains("\nSonde : "))
    }

    @Test fun frameRateMatchPicksASameSizeMode() {
        dart.start()
        // The current mode stays in the list, so the modes added are extra choices.
        val mode = dart.activity.windowManager.defaultDisplay.mode
        // Each mode keeps the current physical height; only width and refresh rate vary.
        fun modeOf(id: Int, width: Int, hz: Float) = Display.Mode(id, width, mode.physicalHeight, hz)
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode, modeOf(91, 3840, 50f),
            modeOf(92, mode.physicalWidth, 25f), modeOf(93, mode.physicalWidth, 50f))
        view(); play()
        val attrs = { dart.activity.window.attributes.preferredDisplayModeId }
        // 0 is Android's value for no preferred display mode.
        assertEquals("off by default", 0, attrs())
        // 25 fps content prefers 50 Hz, then 25 Hz, at the current size.
        ok("setFrameRateMatch", true)
        assertEquals(93, attrs())
        ok("setFrameRateMatch", false)
        // Turning the match off restores no preference.
        assertEquals(0, attrs())
    }

    @Test fun contrastBypassGoesToDirectOutput() {
        dart.start(); view()
        // With no source there is no pipeline, so the call answers false.
        assertEquals("no pipeline before a source", false, ok("setContrast", true))
        play()
        // Under Robolectric the GL pipeline fails: the reason is reported and the source reopens direct.
        assertTrue(ev("contrastReason").contains("processing_error"))
        // That fallback reopens the source once.
        assertEquals(1, ev("reopen").size)
        assertEquals(false, ev("contrast").last())
        val ai = ev("aiPicture").last() as Map<*, *>
        // The AI picture report is inactive with reason GL_FAILURE.
        assertEquals(false to "GL_FAILURE", ai["active"] to ai["reason"])
        assertEquals("the bypass holds", false, ok("setContrast", true))
    }

    @Test fun missingFileReconnectsAfterTheGateDelay() {
        dart.start(); view()
        // A file URL that does not exist makes the open fail.
        ok("setUrl", mapOf("url" to "file:///nonexistent/nvv.mp4"))
        await("failure") { ev("reconnecting").isNotEmpty() }
        // Time of the first failure, used to measure the retry delay.
        val failedAt = SystemClock.uptimeMillis()
        assertEquals(listOf(true), ev("reconnecting"))
        // Buffering stays on while reconnecting.
        assertEquals(true, ev("buffering").last())
        await("retry") { ev("reconnecting").size > 1 }
        val delay = SystemClock.uptimeMillis() - failedAt
        // The retry sends reconnecting false.
        assertEquals(false, ev("reconnecting")[1])
        assertTrue("first retry after 1 s, not $delay", delay in 950..1050)
        // The retry fails again and starts another reconnect.
        await("second failure") { ev("reconnecting").size > 2 }
        // Retries report reconnecting, never an error.
        assertTrue(ev("error").isEmpty())
    }

    @Test fun audioFocusChangesGoThroughTheRelay() {
        dart.start(); view(); play()
        // Opening the source requested audio focus and got it.
        assertTrue(diag().contains("Focus audio : obtenu."))
        // The shadow AudioManager keeps the last focus request; its listener is what the system
        // would call.
        val listener = shadowOf(dart.activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        assertTrue(listener is AudioFocusRelay)
        // Each change is delivered, then the looper is idled so the relay's work runs before the
        // checks.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); dart.idle()
        assertTrue(diag().contains("Focus audio : perte passagère \u2192 pause."))
        await("paused") { ev("playing").last() == false }
        // A duck request is logged and ignored.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); dart.idle()
        assertTrue(diag().contains("Focus audio : baisse demandée, ignorée (Android baisse le volume)."))
        // Regaining focus resumes playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); dart.idle()
        assertTrue(diag().contains("Focus audio : rendu \u2192 reprise."))
        await("resumed") { ev("playing").last() == true }
    }

    @Test fun disposeAndExclusiveAudio() {
        dart.start(); view(1); view(2)
        // Count taken after both views were registered.
        val registered = NativeVideoView.owners.registeredCount
        play(id = 1); play(id = 2)
        // The newer open claimed the sound and silenced view 1, which may not play while view 2 owns it.
        assertEquals(false, ev("playing", 1).last())
        // play on view 1 has no effect while view 2 owns the sound.
        ok("play", null, 1); dart.pass(300)
        assertEquals(false, ev("playing", 1).last())
        // dispose answers success with a null value.
        assertNull(ok("dispose", null, 2))
        // Disposing removes view 2's registration and clears the sound owner.
        assertEquals(registered - 1, NativeVideoView.owners.registeredCount)
        assertNull(NativeVideoView.owners.owner)
        // The disposed view's channel no longer handles calls.
        assertEquals("notImplemented", call("play", null, 2).kind)
        // Messages received so far, so only later ones are checked.
        val sent = dart.received.size
        dart.pass(600)
        // No message from view 2 arrives after dispose.
        assertTrue(dart.received.drop(sent).none { it.first == "native_video_player/2" })
    }
}
