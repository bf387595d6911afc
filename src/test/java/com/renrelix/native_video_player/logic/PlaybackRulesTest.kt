/*
 * Playback rules: ExclusiveAudio ownership, PlaybackSession
 * generations, VideoRelease, ReconnectGate pacing, DecoderFallback, AacRoute, AppForeground and
 * ClearVoiceGain.
 */
package com.renrelix.native_video_player.logic

import com.renrelix.native_video_player.logic.DecoderFallback.Decision
import org.junit.Assert.*
import org.junit.Test

/**
 * Exercises playback state holders and decision helpers, one per test and without starting an
 * activity: ExclusiveAudio ids and ownership, PlaybackSession generations, VideoRelease error
 * handling, ReconnectGate backoff, DecoderFallback classification and next engine, AacRoute keys
 * and remembered failures, AppForeground lifecycle notices, and ClearVoiceGain curves. AacRoute
 * and AppForeground are shared objects, so the flags these tests change are put back in finally
 * blocks.
 */
class PlaybackRulesTest {
    /**
     * register hands out increasing ids from 1, even for a callback already registered; claim
     * makes an id the owner and runs every other registered callback, here those of 1 and 3.
     */
    @Test fun exclusiveAudio() {
        val ea = ExclusiveAudio()
        val heard = mutableListOf<Int>()
        val one = { heard += 1 }
        assertEquals(1, ea.register(one))
        assertEquals(2, ea.register(one)) // same callback, new id
        assertEquals(3, ea.register { heard += 3 })
        ea.claim(2)
        assertEquals(2, ea.owner); assertEquals(listOf(1, 3), heard)
        // Removing an unknown id or a non-owner keeps the owner; only the owner's own removal
        // clears it.
        ea.unregister(99)
        assertEquals(2, ea.owner); assertEquals(3, ea.registeredCount)
        ea.unregister(1)
        assertEquals(2, ea.owner)
        ea.unregister(2)
        assertNull(ea.owner)
        assertEquals(4, ea.register { heard += 4; ea.unregister(5) }) // ids are never reused
        assertEquals(5, ea.register { heard += 5 })
        heard.clear()
        // An unregistered id may claim; a callback removed during the claim is skipped.
        ea.claim(2)
        // Callback 4 removed 5 during the claim, leaving 3 and 4 registered.
        assertEquals(2, ea.owner); assertEquals(listOf(3, 4), heard); assertEquals(2, ea.registeredCount)
    }

    /**
     * open returns the next generation from 1, and only the latest is current.
     * acceptsRendererEvent needs the current generation, a positive second value and a third value
     * at least the second: (2, 10, 10) passes, (2, 10, 9) fails.
     */
    @Test fun playbackSession() {
        val s = PlaybackSession()
        assertFalse(s.isCurrent(0))
        assertEquals(1, s.open()); assertEquals(2, s.open())
        assertFalse(s.isCurrent(1)); assertTrue(s.isCurrent(2))
        assertFalse(s.acceptsRendererEvent(null, 10, 20))
        assertFalse(s.acceptsRendererEvent(1, 10, 20))
        assertFalse(s.acceptsRendererEvent(2, 0, 20))
        assertFalse(s.acceptsRendererEvent(2, 10, 9))
        assertTrue(s.acceptsRendererEvent(2, 10, 10))
    }

    /**
     * A detach exception is swallowed and release still runs, giving true; a release exception
     * gives false. Errors such as AssertionError and OutOfMemoryError pass through.
     */
    @Test fun videoRelease() {
        val r = VideoRelease.INSTANCE
        var released = false
        assertTrue(r.attempt({ throw IllegalStateException("detach") }, { released = true }))
        assertTrue(released)
        assertFalse(r.attempt({}, { throw IllegalStateException("release") }))
        assertThrows(AssertionError::class.java) { r.attempt({ throw AssertionError() }, {}) }
        assertThrows(OutOfMemoryError::class.java) { r.attempt({}, { throw OutOfMemoryError() }) }
    }

    @Test fun reconnectPacing() {
        val g = ReconnectGate()
        assertTrue(g.onNewSoundAllowed())
        g.armMute()
        assertFalse(g.onNewSoundAllowed())
        // Each failure yields one delay, and a second onFailure while a retry is pending returns
        // null; onRetryFired is true only while a retry is pending.
        val delays = (1..8).map { g.onFailure().also { assertNull(g.onFailure()); assertTrue(g.onRetryFired()) } }
        // Doubles from 1 s up to a 15 s cap, eight retries in all.
        assertEquals(listOf(1000L, 2000, 4000, 8000, 15000, 15000, 15000, 15000), delays)
        assertFalse(g.onRetryFired())
        assertNull(g.onFailure()) // retries used up
        g.onExternalReopen() // gave up: a fresh round
        assertEquals(1000L, g.onFailure())
        // The pending retry is dropped but the count is kept, so the next delay is 2000.
        g.cancelWait()
        assertFalse(g.retryPending); assertFalse(g.onRetryFired())
        assertEquals(2000L, g.onFailure())
        g.onExternalReopen() // replaces the wait, keeps the count
        assertFalse(g.retryPending)
        assertEquals(4000L, g.onFailure())
        assertTrue(g.holdMute)
        // Each of these clears the mute, the pending retry and the count.
        for (reset in listOf(g::onRecovered, g::onDifferentUrl)) {
            reset()
            assertFalse(g.holdMute); assertFalse(g.retryPending)
            assertEquals(1000L, g.onFailure())
        }
    }

    /**
     * From these cases, 4000 to 4999 mean decode unless the audio renderer reported them, 5999
     * means audio, 2000 network and 3001 other. next keeps hardware on a network error, moves
     * hardware to software on decode, software to FFmpeg on a black or frozen picture, and FFmpeg
     * back to hardware; with the third argument false, software stays and the second flag is set.
     */
    @Test fun decoderFallback() {
        val d = DecoderFallback
        assertEquals(PictureSignal.AUDIO, d.classify(4001, "MediaCodecAudioRenderer"))
        assertEquals(PictureSignal.DECODE, d.classify(4000, null))
        assertEquals(PictureSignal.DECODE, d.classify(4999, "MediaCodecVideoRenderer"))
        assertEquals(PictureSignal.AUDIO, d.classify(5999, null))
        assertEquals(PictureSignal.NETWORK, d.classify(2000, null))
        assertEquals(PictureSignal.OTHER, d.classify(3001, null))
        val hw = VideoEngine.HARDWARE; val sw = VideoEngine.SOFTWARE; val ff = VideoEngine.FFMPEG
        val decode = PictureSignal.DECODE
        assertEquals(Decision(false, false, hw), d.next(hw, PictureSignal.NETWORK, true, emptySet()))
        assertEquals(Decision(true, false, sw), d.next(hw, decode, true, emptySet()))
        assertEquals(Decision(true, false, ff), d.next(sw, PictureSignal.BLACK_OR_FROZEN, true, setOf(hw)))
        assertEquals(Decision(false, true, sw), d.next(sw, decode, false, setOf(hw)))
        assertEquals(Decision(true, false, hw), d.next(ff, decode, true, emptySet()))
    }

    /**
     * key drops scheme, user info, query and fragment and lowercases the host, keeping port and
     * path case; a relative input only loses its query. A recorded failure returns for the same
     * key under another scheme or token, not when the second argument is true, and for any URL
     * while sessionWide is set.
     */
    @Test fun aacRoute() {
        assertEquals("host.example:8080/Live/ch1.ts", AacRoute.key("http://user:pw@Host.Example:8080/Live/ch1.ts?token=a#f"))
        assertEquals("relative/path", AacRoute.key("relative/path?x=1"))
        val f = AacRoute.markFailed("https://aac.test/ch/9?token=old", AacRoute.Reason.TIMEOUT, 3)
        assertSame(f, AacRoute.decideForOpen("http://AAC.test/ch/9?token=new", false))
        assertNull(AacRoute.decideForOpen("https://aac.test/ch/9", true))
        assertNull(AacRoute.decideForOpen("https://other.test/ch/1", false))
        try {
            AacRoute.sessionWide = true
            assertSame(f, AacRoute.decideForOpen("https://other.test/ch/1", false))
        } finally { AacRoute.sessionWide = false }
    }

    /**
     * Callback a removes b before b's turn, so only a's entries appear. A pause and a stop count
     * as one move to the background, and noteRefuse gives its text once per such move.
     * onUserLeaveHint also moves to the background, focus regained brings the app back, and with
     * flutterOnly set only the background-flag callback runs.
     */
    @Test fun appForeground() {
        val fg = AppForeground
        fg.flutterOnly = false
        fg.onResume()
        val log = mutableListOf<String>()
        var b = 0
        val a = fg.watch({ log += "bg $it"; fg.unwatch(b) }, { log += "suspend" }, { log += "resume" })
        b = fg.watch({ log += "b $it" }, {}, {}) // removed by a's callback before its turn
        try {
            fg.onPause()
            assertFalse(fg.allowsReopen())
            assertNotNull(fg.noteRefuse()); assertNull(fg.noteRefuse())
            fg.onStop(); fg.onWindowFocus(true) // no change while paused
            assertEquals(listOf("bg true", "suspend"), log)
            fg.onResume()
            assertTrue(fg.allowsReopen()); assertNull(fg.noteRefuse())
            fg.onUserLeaveHint()
            assertEquals("Arrière-plan : réouverture refusée tant que l'app n'est pas au premier plan.", fg.noteRefuse())
            fg.onWindowFocus(false)
            assertFalse(fg.allowsReopen())
            fg.onWindowFocus(true)
            assertTrue(fg.allowsReopen())
            assertEquals(listOf("bg true", "suspend", "bg false", "resume", "bg true", "suspend", "bg false", "resume"), log)
            log.clear()
            fg.flutterOnly = true
            fg.onStop(); fg.onResume()
            assertEquals(listOf("bg true", "bg false"), log)
        } finally {
            fg.flutterOnly = false
            fg.unwatch(a); fg.unwatch(b)
        }
    }

    /**
     * target is 1 at 0.4 and at negative input, 0.6 at 1.0, and 0.45 at 100. smooth(1.0, 0.6)
     * moves 0.14 of the 0.4 gap while smooth(0.6, 1.0) moves 0.02, so lowering is seven times
     * faster than raising; smooth(0.45, 0) stays at 0.45.
     */
    @Test fun clearVoiceGain() {
        val g = ClearVoiceGain.INSTANCE
        assertEquals(1f, g.target(0.4f), 0f)
        assertEquals(1f, g.target(-1f), 0f)
        assertEquals(0.6f, g.target(1.0f), 1e-6f)
        assertEquals(0.45f, g.target(100f), 0f)
        assertEquals(0.86f, g.smooth(1.0f, 0.6f), 1e-6f)
        assertEquals(0.62f, g.smooth(0.6f, 1.0f), 1e-6f)
        assertEquals(0.45f, g.smooth(0.45f, 0f), 0f)
    }
}
