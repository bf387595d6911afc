/*
 * Builds the French texts shown to the user about HDR handling, reading its facts from a
 * HybridHdrFilter and from strings the caller passes in.
 */
package com.renrelix.native_video_player.logic;

public final class HybridHdrReport {
    public static final String FRESH_DECODER = "Après un saut : décodeur recréé au lieu d'être vidé, la lecture repart comme au démarrage.";
    public static final HybridHdrReport INSTANCE = new HybridHdrReport();

    private HybridHdrReport() {
    }

    /**
     * The stream description checks the hybrid flag first, so a hybrid stream is never described
     * by its separate Dolby Vision or HDR10+ flags. The hint about turning on compatibility is
     * appended only when the mode is WATCH and the stream is hybrid.
     */
    public final String content(HybridHdrFilter filter, String decoderSupport, String diagnostic) {
        filter.getClass();
        decoderSupport.getClass();
        diagnostic.getClass();
        String streamHdr = filter.getHybrid() ? "Dolby Vision oui, HDR10+ oui (film hybride)" : filter.getSawDolbyVision() ? "Dolby Vision oui, HDR10+ non" : filter.getSawHdr10Plus() ? "Dolby Vision non, HDR10+ oui" : "ni Dolby Vision ni HDR10+";
        String report = "HDR du flux : " + streamHdr + ". Décodeur " + decoderSupport + ". Appareil " + diagnostic + '.';
        return (filter.getMode() == HybridHdrMode.WATCH && filter.getHybrid()) ? report.concat(" Rien n'est retiré sur cet appareil ; si l'image disparaît, allumer « Compatibilité HDR » (Réglages → En plus).") : report;
    }

    /**
     * Returns null when neither removal count is positive. STRICT is labelled as coming from the
     * setting, and every other mode as automatic.
     */
    public final String action(HybridHdrFilter filter) {
        filter.getClass();
        boolean removedDolbyVision = filter.getRemovedDolbyVision() > 0;
        boolean removedHdr10Plus = filter.getRemovedHdr10Plus() > 0;
        if (removedDolbyVision || removedHdr10Plus) {
            return "Correctif HDR (" + (filter.getMode() == HybridHdrMode.STRICT ? "réglage" : "automatique") + ") : " + (removedDolbyVision && removedHdr10Plus ? "Dolby Vision et HDR10+ retirés" : removedHdr10Plus ? "HDR10+ retiré" : "Dolby Vision retiré") + ' ' + (filter.getPath() == HybridHdrPath.DOLBY_DECODER ? "avant le décodeur Dolby Vision, Dolby Vision gardé" : "avant le décodeur HEVC, le film passe en HDR10") + '.';
        }
        return null;
    }

    /**
     * Maps the type of the first sample after a seek to a message. Types 19 and 20 give null.
     * Types 16 to 18 and 21 give the open key frame message. Types 0 to 15 give the warning about
     * a damaged picture. Negative types and types above 21 give null.
     */
    public final String afterSeek(int firstSampleType) {
        switch (firstSampleType) {
            case 19:
            case 20:
                return null;
            case 21:
                return "Après un saut : reprise sur une image clé ouverte (type " + firstSampleType + ").";
        }
        if (16 <= firstSampleType && firstSampleType < 19) {
            return "Après un saut : reprise sur une image clé ouverte (type " + firstSampleType + ").";
        }
        return (firstSampleType < 0 || firstSampleType >= 16) ? null : "Après un saut : la première image donnée au décodeur n'est pas une image clé (type " + firstSampleType + "). L'image peut rester abîmée jusqu'à la prochaine image clé.";
    }
}
