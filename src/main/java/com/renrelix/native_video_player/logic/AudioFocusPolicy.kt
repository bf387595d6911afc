/*
 * Who takes audio focus, and what a focus change does. With AudioFixes.androidFocus Media3 takes
 * it; otherwise the view asks for it itself, at most once while it holds it. A loss, lasting or
 * passing, pauses a playing player and marks the pause as the focus's own, so only a later gain
 * resumes it; a duck request is ignored, since the system lowers the volume by itself.
 */
package com.renrelix.native_video_player.logic

import android.media.AudioManager

object AudioFocusPolicy {
    enum class Action { PAUSE, RESUME, IGNORE, NONE }

    /** The new pausedByFocus flag, the audioDiag line and what the view does with the player. */
    class Decision(val pausedByFocus: Boolean, val line: String, val action: Action)

    /** asked: a request is (or was) made; held: focus is ours afterwards. */
    class Request(val asked: Boolean, val held: Boolean, val line: String?)

    fun media3HandlesFocus(androidFocus: Boolean): Boolean = androidFocus

    fun decide(focusChange: Int, pausedByFocus: Boolean, playing: Boolean): Decision = when (focusChange) {
        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
            val what = if (focusChange == AudioManager.AUDIOFOCUS_LOSS) "perdu" else "perte passagère"
            if (playing) {
                Decision(true, "Focus audio : $what \u2192 pause.", Action.PAUSE)
            } else {
                Decision(pausedByFocus, "Focus audio : $what, lecture déjà arrêtée.", Action.NONE)
            }
        }
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
            Decision(pausedByFocus, "Focus audio : baisse demandée, ignorée (Android baisse le volume).", Action.IGNORE)
        AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE ->
            if (pausedByFocus) {
                Decision(false, "Focus audio : rendu \u2192 reprise.", Action.RESUME)
            } else {
                Decision(false, "Focus audio : rendu.", Action.NONE)
            }
        else -> Decision(pausedByFocus, "Focus audio : changement $focusChange ignoré.", Action.IGNORE)
    }

    /**
     * Called before asking, with the focus already held, and after, with the system's answer
     * (AUDIOFOCUS_REQUEST_*): a held focus is not asked for again.
     */
    fun onRequest(held: Boolean, answer: Int): Request {
        if (held) return Request(asked = false, held = true, line = null)
        return when (answer) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> Request(true, true, "Focus audio : obtenu.")
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> Request(true, false, "Focus audio : différé par Android.")
            else -> Request(true, false, "Focus audio : refusé.")
        }
    }
}
