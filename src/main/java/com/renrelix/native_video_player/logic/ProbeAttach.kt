/*
 * When the audio probe attaches. A probe joins the chain only when the sink configures, so turning
 * it on reopens a source that is playing; otherwise it waits for the next open. armingLine tells
 * at each open whether the probes are in the chain.
 */
package com.renrelix.native_video_player.logic

object ProbeAttach {
    fun shouldReopen(turnedOn: Boolean, playing: Boolean): Boolean = turnedOn && playing

    fun armingLine(probe: Boolean): String =
        if (probe) {
            "Sonde : branchée sur cette ouverture (décodeur, Voix claire, silences, AudioTrack)."
        } else {
            "Sonde : éteinte pour cette ouverture."
        }
}
