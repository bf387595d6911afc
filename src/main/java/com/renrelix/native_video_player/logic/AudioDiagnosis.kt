/*
 * Turns an AudioSnapshot into the audioDiag text: describe lists what is known, verdicts says what
 * looks wrong (each Finding has a short key for the report and a French sentence), and report is
 * one compact line of stage readings and finding keys to paste in a bug report. redact hides what
 * should not leave the device (URL paths and queries, the end of IP addresses, long tokens).
 */
package com.renrelix.native_video_player.logic

import kotlin.math.roundToInt

/**
 * Keeps no state, so describe, verdicts and report can be called in any order on the same
 * snapshot. verdicts and report both go through findings, so the report's keys come in the same
 * order as the sentences verdicts returns.
 */
object AudioDiagnosis {
    /**
     * key is the short uppercase tag that report prints; value is the French sentence that
     * verdicts returns.
     */
    data class Finding(val key: String, val value: String)

    /** Levels lower than this between the decoder and Voix claire are worth a word. */
    private const val CLEAR_VOICE_DROP_DB = 12f

    private val url = Regex("\\b([a-zA-Z][a-zA-Z0-9+.-]*)://([^/\\s?#]*@)?([^/\\s?#]+)[^\\s]*")
    private val ipv4 = Regex("\\b(\\d{1,3}\\.\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\b")
    /**
     * Replaces with an ellipsis any run of 24 or more letters, digits, underscores or hyphens that
     * stands as a whole word.
     */
    private val token = Regex("\\b[A-Za-z0-9_-]{24,}\\b")

    /**
     * Uses the enum name in lower case rather than the French label. For example, a "decodeur"
     * reading of VOICE at -21.4 dB gives "decodeur=voice(-21)".
     */
    @JvmStatic
    fun readingValue(reading: AudioStages.Reading): String =
        reading.id + "=" + reading.judgement.kind.name.lowercase() + "(" + reading.judgement.rmsDb.roundToInt() + ")"

    /**
     * These accessors are passed as function references to map and joinToString.
     */
    @JvmStatic
    fun findingValue(finding: Finding): String = finding.value

    @JvmStatic
    fun findingKey(finding: Finding): String = finding.key

    /**
     * Each section goes on its own line. A zero rate, channel count or bitrate is left out, and a
     * null gets a French placeholder. The probe block and the per-stage lines appear only while
     * probeActive, with stages listed in the snapshot's own order.
     */
    fun describe(snap: AudioSnapshot): String = buildString {
        append("Audio : ").append(snap.mimeType ?: "format inconnu")
        snap.codecs?.takeIf { it.isNotBlank() }?.let { append(" (").append(it).append(')') }
        if (snap.sampleRate > 0) append(", ").append(snap.sampleRate).append(" Hz")
        if (snap.channelCount > 0) append(", ").append(snap.channelCount).append(" voies")
        // Integer division truncates, so 127999 b/s prints as 127 kb/s.
        if (snap.bitrate > 0) append(", ").append(snap.bitrate / 1000).append(" kb/s")
        append(". Décodeur ").append(snap.decoder ?: "pas encore ouvert").append('.')
        append("\nSortie : ")
        // A positive output rate is taken as the sign that an AudioTrack has opened;
        // outputChannels is printed as it stands.
        if (snap.outSampleRate > 0) {
            append(snap.outputEncoding ?: "codage inconnu").append(", ").append(snap.outSampleRate).append(" Hz, ")
                .append(snap.outputChannels).append(" voies")
            if (snap.passthrough) append(", passthrough")
        } else {
            append("pas encore d'AudioTrack")
        }
        append(". Sous-alimentations : ").append(snap.underruns).append('.')
        append("\nPistes du flux : ").append(snap.audioTracks)
        if (snap.maxAudioChannels > 0) append(" (jusqu'à ").append(snap.maxAudioChannels).append(" voies non choisies)")
        append(". Voix claire : ").append(if (snap.clearVoiceActive) "oui" else "non")
        append(". Vitesse \u00d7").append(snap.playbackSpeed)
        append(". Saut des silences : ").append(if (snap.skipSilenceActive) "oui" else "non").append('.')
        snap.census?.let {
            append("\nApp : ").append(it.players).append(" lecteur(s), ").append(it.audioTracks)
                .append(" AudioTrack, ").append(it.audioDecoders).append(" décodeur(s) audio ; zap n°").append(it.zap).append('.')
        }
        snap.owner?.let { append("\nAnnonces : ").append(AudioRouteState.playbackPhrase(it)) }
        snap.pathActual?.let { append('\n').append(it) }
        append("\nÉcran : ").append(if (snap.displayHot) "lecture en cours" else "à l'arrêt").append('.')
        if (snap.probeActive) {
            append("\nSonde : dernière mesure sur ").append(snap.probeFrames).append(" trames, ")
                .append(snap.probeFramesUseful).append(" trames utiles depuis l'ouverture.")
            snap.probeStatus?.let { append(' ').append(it) }
            if (snap.probeLevels.isNotEmpty()) {
                append(" Niveaux : ").append(snap.probeLevels.joinToString(" / ") { "${it.roundToInt()} dB" }).append('.')
            }
            if (snap.probeClipped) append(" Saturation vue.")
            if (snap.probeMuted) append(" Sortie muette vue.")
            if (snap.probeDrops > 0) append(' ').append(snap.probeDrops).append(" mesures perdues.")
            snap.probeDetail?.let { append(' ').append(it) }
            for (reading in snap.stages) {
                append("\n  ").append(AudioStages.label(reading.id)).append(" : ").append(reading.judgement.describe())
            }
        }
    }

    /**
     * Returns the sentences only, in the same order as the keys in report.
     */
    fun verdicts(diag: AudioSnapshot): List<String> = findings(diag).map(::findingValue)

    /**
     * One line, for example "Rapport : étapes [decodeur=voice(-21)] constats [RAS] sortie 48000 Hz
     * sous-alim 0 pistes 1 zap 3". It is not passed through redact here.
     */
    fun report(diag: AudioSnapshot): String = buildString {
        append("Rapport : étapes [").append(diag.stages.joinToString(" ", transform = ::readingValue))
        append("] constats [").append(findings(diag).joinToString(" ", transform = ::findingKey))
        append("] sortie ").append(diag.outSampleRate).append(" Hz")
        append(" sous-alim ").append(diag.underruns)
        diag.census?.let { append(" pistes ").append(it.audioTracks).append(" zap ").append(it.zap) }
    }

    fun redact(text: String): String {
        val noUrls = url.replace(text) { m -> m.groupValues[1] + "://" + m.groupValues[3] + "/\u2026" }
        val noAddresses = ipv4.replace(noUrls) { m -> m.groupValues[1] + ".x.x" }
        return token.replace(noAddresses, "\u2026")
    }

    /**
     * The order of the checks below is the order of the findings. A note alone is enough to keep
     * RAS out.
     */
    private fun findings(d: AudioSnapshot): List<Finding> {
        val out = ArrayList<Finding>()
        d.note?.let { out += Finding("NOTE", it) }
        d.census?.failure?.let {
            out += Finding("AAC_BOX", "AAC de cette chaîne sur le décodeur de la box depuis le zap n°${it.zap} (${it.reason.label}).")
        }
        // Stages are in chain order: the first one silent after one with sound is where it is lost.
        val stages = d.stages
        // With fewer than two stages the loop does nothing. Any kind other than SILENCE, FAINT
        // included, counts as sound. break keeps only the first loss: decodeur VOICE followed by
        // voix_claire SILENCE gives PERTE_VOIX_CLAIRE.
        for (i in 1 until stages.size) {
            val before = stages[i - 1]
            val here = stages[i]
            if (before.judgement.kind != AudioSpectrum.Kind.SILENCE && here.judgement.kind == AudioSpectrum.Kind.SILENCE) {
                out += Finding(
                    "PERTE_" + here.id.uppercase(),
                    "Le son se perd entre « ${AudioStages.label(before.id)} » et « ${AudioStages.label(here.id)} ».",
                )
                break
            }
        }
        // A silent decoder stage with no sounding stage before it raises no PERTE_ key, so this
        // check covers that case.
        val decoder = stages.firstOrNull { it.id == "decodeur" }?.judgement
        if (decoder != null && decoder.kind == AudioSpectrum.Kind.SILENCE) {
            out += Finding("DECODEUR_MUET", "Le décodeur ne sort que du silence : le flux est muet ou mal décodé.")
        }
        val voice = stages.firstOrNull { it.id == "voix_claire" }?.judgement
        // The drop must exceed 12 dB, so exactly 12 is not reported. For example, a decoder at -20
        // dB and Voix claire at -35 dB report 15 dB. A silent Voix claire stage is left to the
        // loss check instead.
        if (decoder != null && voice != null && decoder.rmsDb - voice.rmsDb > CLEAR_VOICE_DROP_DB &&
            voice.kind != AudioSpectrum.Kind.SILENCE
        ) {
            out += Finding("VOIX_CLAIRE_BAISSE", "Voix claire baisse le niveau de ${(decoder.rmsDb - voice.rmsDb).roundToInt()} dB.")
        }
        // Only the first clipped stage in chain order is named.
        stages.firstOrNull { it.judgement.kind == AudioSpectrum.Kind.CLIPPED }?.let {
            out += Finding("SATURATION", "Saturation à l'étape « ${AudioStages.label(it.id)} ».")
        }
        if (d.probeActive && d.probeReject != null) {
            out += Finding("SONDE_REJET", "Sonde : mesure écartée (${d.probeReject}).")
        }
        if (d.passthrough) {
            out += Finding("PASSTHROUGH", "Sortie en passthrough : l'app ne voit pas le PCM, le son dépend de l'ampli ou de la TV.")
        }
        if (d.underruns > 0) {
            out += Finding("SOUS_ALIM", "${d.underruns} sous-alimentation(s) de l'AudioTrack : coupures possibles.")
        }
        d.census?.let {
            if (it.audioTracks > 1) {
                out += Finding("PISTES_MULTIPLES", "${it.audioTracks} AudioTrack vivants dans l'app : un ancien peut garder la sortie.")
            }
        }
        d.owner?.let {
            if (it.othersOnly) {
                out += Finding("AUTRE_APPLI", "Android annonce une lecture qui n'est pas la nôtre.")
            } else if (it.known && it.heard == 0 && it.tracksAlive > 0 && d.displayHot) {
                out += Finding("NON_ENTENDU", "Nous jouons mais Android n'annonce aucune lecture : la sortie est peut-être coupée.")
            }
        }
        // Compares Voix claire now with its state when the AudioTrack opened; this is only checked
        // once a track has opened, that is, with a positive output rate.
        if (d.clearVoiceActive != d.clearVoice && d.outSampleRate > 0) {
            out += Finding("VOIX_CLAIRE_ATTENTE", "Voix claire changée depuis l'ouverture de la piste : effet à la prochaine ouverture.")
        }
        if (d.skipSilenceActive) {
            out += Finding("SAUT_SILENCES", "Saut des silences actif : des passages calmes peuvent être coupés.")
        }
        // An exact float comparison, so any speed other than 1.0 is reported.
        if (d.playbackSpeed != 1f) {
            out += Finding("VITESSE", "Lecture à ×${d.playbackSpeed} : le son est étiré.")
        }
        // Not reported in passthrough, which has its own finding. For example, 44100 → 48000 Hz.
        if (d.sampleRate > 0 && d.outSampleRate > 0 && d.sampleRate != d.outSampleRate && !d.passthrough) {
            out += Finding("REECHANTILLONNAGE", "Rééchantillonnage ${d.sampleRate} \u2192 ${d.outSampleRate} Hz.")
        }
        // RAS appears only when no other check added anything.
        if (out.isEmpty()) out += Finding("RAS", "Rien d'anormal relevé.")
        return out
    }
}
