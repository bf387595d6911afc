/*
 * Where the sound goes and whose it is. Owner says how many playbacks Android announces and how
 * many of them carry this app's uid, next to the audio tracks the app itself counts; Facts gathers
 * the audio mode, speaker and SCO state, the device the heard stream is routed to and the devices
 * Android plans for media. The functions turn both into the French lines of the diagnostic.
 */
package com.renrelix.native_video_player.logic

object AudioRouteState {
    /**
     * heard is -1 until Android has announced anything; ours is null when the announcements carry
     * no readable uid.
     */
    data class Owner(val heard: Int, val ours: Int?, val tracksAlive: Int) {
        val known: Boolean get() = heard >= 0

        /** Android announces playbacks and none of them is ours. */
        val othersOnly: Boolean get() = heard > 0 && ours == 0

        companion object {
            fun unknown(tracksAlive: Int) = Owner(-1, null, tracksAlive)
        }
    }

    data class Facts(
        val mode: Int,
        val speakerOn: Boolean,
        val scoOn: Boolean,
        val routedType: Int,
        val routedName: String,
        val plannedTypes: List<Int>,
        val usage: Int,
        val contentType: Int,
    )

    fun attribute(heard: Int, ours: Int?, tracksAlive: Int): Owner =
        Owner(heard, ours?.coerceIn(0, heard), tracksAlive)

    /** AudioDeviceInfo.TYPE_* in French; -1 (no device known) is "inconnue". */
    @JvmStatic
    fun routeValue(type: Int): String = when (type) {
        1 -> "écouteur interne"
        2 -> "haut-parleur"
        3 -> "casque filaire"
        4 -> "écouteurs filaires"
        5 -> "ligne analogique"
        6 -> "ligne numérique"
        7 -> "Bluetooth SCO"
        8 -> "Bluetooth A2DP"
        9 -> "HDMI"
        10 -> "HDMI ARC"
        11, 12, 22 -> "USB"
        13 -> "station d'accueil"
        19 -> "sortie auxiliaire"
        20 -> "réseau"
        21 -> "bus"
        23 -> "aide auditive"
        24 -> "haut-parleur protégé"
        25 -> "capture interne"
        26, 27, 30 -> "Bluetooth LE"
        29 -> "HDMI eARC"
        -1 -> "inconnue"
        else -> "type $type"
    }

    /** A product name fit for a diagnostic line: printable, single-spaced, at most 40 characters. */
    fun safeName(name: String?): String {
        if (name == null) return ""
        val printable = name.replace(Regex("\\s+"), " ").filter { !it.isISOControl() }.trim()
        return if (printable.length > 40) printable.take(39) + "\u2026" else printable
    }

    /** Follows "Android en compte N." in the playback announcement line. */
    fun playbackPhrase(owner: Owner): String {
        val ourTracks = "pistes vivantes chez nous : ${owner.tracksAlive}"
        val ours = owner.ours
        return when {
            !owner.known -> "Propriétaire du son inconnu : Android n'a encore rien annoncé ($ourTracks)."
            owner.heard == 0 && owner.tracksAlive > 0 ->
                "Aucune lecture annoncée alors que ${owner.tracksAlive} piste(s) vivent chez nous : Android ne nous entend pas."
            owner.heard == 0 -> "Aucune lecture en cours."
            ours == null -> "Auteurs non lisibles ($ourTracks)."
            ours == 0 -> "Aucune n'est à nous : une autre appli tient la sortie ($ourTracks)."
            ours == owner.heard -> "Toutes à nous ($ourTracks)."
            else -> "Dont $ours à nous et ${owner.heard - ours} à d'autres ($ourTracks)."
        }
    }

    /** The actual route, with a warning when the device is not one Android planned for media. */
    fun pathLine(facts: Facts): String = buildString {
        append("Chemin : mode ").append(modeName(facts.mode))
        append(", sortie ").append(routeValue(facts.routedType))
        if (facts.routedName.isNotEmpty()) append(" \u00ab ").append(facts.routedName).append(" \u00bb")
        if (facts.plannedTypes.isNotEmpty()) {
            append(", prévue ").append(facts.plannedTypes.joinToString(" / ") { routeValue(it) })
            if (facts.routedType >= 0 && facts.routedType !in facts.plannedTypes) {
                append(" (écart : le son ne sort pas là où Android le prévoit)")
            }
        }
        if (facts.speakerOn) append(", haut-parleur forcé")
        if (facts.scoOn) append(", SCO actif")
        append(", usage ").append(usageName(facts.usage)).append('/').append(contentName(facts.contentType))
        append('.')
    }

    private fun modeName(mode: Int): String = when (mode) {
        0 -> "normal"
        1 -> "sonnerie"
        2 -> "appel"
        3 -> "communication"
        4 -> "filtrage d'appel"
        -1 -> "inconnu"
        else -> "$mode"
    }

    private fun usageName(usage: Int): String = when (usage) {
        1 -> "média"
        2 -> "appel"
        4 -> "alarme"
        5 -> "notification"
        14 -> "jeu"
        16 -> "assistant"
        -1 -> "?"
        else -> "$usage"
    }

    private fun contentName(contentType: Int): String = when (contentType) {
        1 -> "parole"
        2 -> "musique"
        3 -> "film"
        4 -> "signal"
        -1 -> "?"
        else -> "inconnu"
    }
}
