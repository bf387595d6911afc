/*
 * Picture rules: FrameRateMatch's rate lists and mode pick, CodecOrder's safe-mode
 * order, VideoSurfaceSize's HDR buffer bounds, and HybridHdrReport's texts.
 */
package com.renrelix.native_video_player.logic

import org.junit.Assert.*
import org.junit.Test
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Pins pure picture rules with fixed numbers: the display refresh rates FrameRateMatch prefers for
 * a content rate and the mode it switches to, how CodecOrder spots software decoders and moves
 * them up in safe mode, the buffer size VideoSurfaceSize picks under side and pixel limits, and
 * the French texts HybridHdrReport builds. The objects are reached through INSTANCE. The report
 * tests first run real Annex-B bytes through a HybridHdrFilter, then read the report from that
 * filter.
 */
class PictureRulesTest {
    private val frm = FrameRateMatch.INSTANCE

    /**
     * Each content rate falls into a group with an ordered rate list: 23.5 joins the 24 group,
     * 30.5 still counts as 30 because the half-step bound is inclusive, 50 yields only 50, and 27
     * and 9.9 match no group.
     */
    @Test fun preferredRates() {
        assertEquals(listOf(24f, 23.976f), frm.preferredHz(23.5f))
        assertEquals(listOf(50f, 25f), frm.preferredHz(25f))
        assertEquals(listOf(59.94f, 60f, 29.97f, 30f), frm.preferredHz(30.5f)) // 0.5 is inclusive
        assertEquals(listOf(50f), frm.preferredHz(50f))
        assertEquals(listOf(59.94f, 60f), frm.preferredHz(60f))
        assertTrue(frm.preferredHz(27f).isEmpty())
        assertTrue(frm.preferredHz(9.9f).isEmpty())
    }

    @Test fun pickKeepsResolutionAndOrder() {
        val hd = { id: Int, hz: Float -> DisplayModeOption(id, hz, 1920, 1080) }
        val hd60 = hd(1, 60f); val hd25 = hd(3, 25f); val hd50a = hd(4, 50f); val hd50b = hd(5, 50f)
        val uhd50 = DisplayModeOption(2, 50f, 3840, 2160)
        val modes = listOf(hd60, uhd50, hd25)
        // Null cases in order: matching off, no modes, a rate with no group, a current mode id not
        // in the list, and a current mode with zero width.
        assertNull(frm.pick(false, 25f, modes, 1))
        assertNull(frm.pick(true, 25f, emptyList(), 1))
        assertNull(frm.pick(true, 27f, modes, 1))
        assertNull(frm.pick(true, 25f, modes, 9))
        assertNull(frm.pick(true, 25f, listOf(DisplayModeOption(1, 60f, 0, 1080), hd25), 1))
        // 50 Hz exists only at another size, so 25 Hz at the current size is chosen.
        assertEquals(hd25, frm.pick(true, 25f, modes, 1))
        // The first rate with a same-size match decides; a tie keeps the earlier mode.
        assertEquals(hd50a, frm.pick(true, 25f, modes + hd50a + hd50b, 1))
        // 60 Hz exists only at another size: no switch.
        assertNull(frm.pick(true, 60f, listOf(hd25, DisplayModeOption(6, 60f, 3840, 2160)), 3))
        // Closest within 0.1 wins; already on a matching mode gives null.
        val m24 = hd(7, 24.05f); val m23 = hd(8, 23.976f)
        assertEquals(m23, frm.pick(true, 24f, listOf(hd60, m24, m23), 1))
        // Mode 8 is the one that would be chosen, so no switch is returned.
        assertNull(frm.pick(true, 24f, listOf(hd60, m24, m23), 8))
    }

    @Test fun codecOrder() {
        val co = CodecOrder.INSTANCE
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("tr"))
            assertTrue(co.isSoftware("C2.ANDROID.AVC.DECODER"))
        } finally { Locale.setDefault(saved) }
        assertTrue(co.isSoftware("OMX.google.h264.decoder"))
        assertFalse(co.isSoftware("c2.exynos.h264.decoder"))
        val hw1 = NamedCodec("c2.mtk.avc"); val sw1 = NamedCodec("c2.android.avc")
        val hw2 = NamedCodec("OMX.qcom.avc"); val sw2 = NamedCodec("omx.google.avc")
        val mixed = listOf(hw1, sw1, hw2, sw2)
        // With safe mode off, or nothing to move (empty or hardware-only), order returns the same
        // list instance; otherwise software codecs come first and each group keeps its original
        // order.
        assertSame(mixed, co.order(mixed, false))
        val empty = emptyList<NamedCodec>()
        assertSame(empty, co.order(empty, true))
        val hardOnly = listOf(hw1, hw2)
        assertSame(hardOnly, co.order(hardOnly, true))
        assertEquals(listOf(sw1, sw2, hw1, hw2), co.order(mixed, true))
    }

    @Test fun surfaceBuffer() {
        val s = VideoSurfaceSize.INSTANCE
        // Null when the feature is off or a size is zero, here the fifth argument.
        assertNull(s.forContrast(false, 1280, 720, 1920, 1080, 3840, 2160))
        assertNull(s.forContrast(true, 1280, 720, 1920, 0, 3840, 2160))
        // The 1280 x 720 first pair doubles to 2560 x 1440, which fits the 3840 x 2160 limits.
        assertEquals(VideoSurfaceBuffer(2560, 1440), s.forContrast(true, 1280, 720, 1920, 1080, 3840, 2160))
        // Portrait limits are turned to the landscape video's orientation.
        assertEquals(VideoSurfaceBuffer(2560, 1440), s.forContrast(true, 1280, 720, 1920, 1080, 2160, 3840))
        // Limits of 1920 x 1080 cannot hold 2560 x 1440, and the result is null, not a smaller
        // buffer.
        assertNull(s.forContrast(true, 1280, 720, 1920, 1080, 1920, 1080))
        // Pixel budget: a 4K viewport doubles to exactly MAX_PIXELS.
        assertEquals(VideoSurfaceBuffer(7680, 4320), s.forContrast(true, 3840, 2160, 1920, 1080, 8192, 8192))
        // MAX_SIDE caps a side below the 10000 limit.
        assertEquals(VideoSurfaceBuffer(8192, 819), s.forContrast(true, 1000, 100, 1000, 100, 10000, 10000))
        // 6884.5 x 4819.2 rounds to 6885 x 4819, over the budget.
        assertNull(s.forContrast(true, 1000, 700, 100, 100, 8192, 8192))
    }

    /** Annex-B units: Dolby Vision RPU (type 62), an HDR10+ SEI (type 39), a slice (type 1). */
    private fun sample(dv: Boolean, hdr10: Boolean): ByteBuffer {
        val b = ArrayList<Int>()
        if (dv) b += listOf(0, 0, 1, 0x7C, 1, 0x55)
        if (hdr10) b += listOf(0, 0, 1, 0x4E, 1, 4, 0x40, 0xB5, 0, 0x3C, 0, 1, 4, 0x55)
        b += listOf(0, 0, 1, 2, 1, 0x55)
        return ByteBuffer.wrap(ByteArray(b.size) { b[it].toByte() })
    }

    /**
     * A fresh filter sees one sample, so the report reads only what that filter saw and did.
     */
    private fun filter(mode: HybridHdrMode, path: HybridHdrPath, dv: Boolean, hdr10: Boolean) =
        HybridHdrFilter(mode, path).apply { filter(sample(dv, hdr10)) }

    /**
     * content states what the stream carried, then the decoder and device names; only WATCH with
     * both kinds present adds the advice sentence. action is null in WATCH and otherwise names
     * what was removed before which decoder, marked automatique for AUTO and réglage for STRICT.
     */
    @Test fun hdrReportTexts() {
        val r = HybridHdrReport.INSTANCE
        val hevc = HybridHdrPath.HEVC_DECODER
        val watchHybrid = filter(HybridHdrMode.WATCH, hevc, true, true)
        assertEquals("HDR du flux : Dolby Vision oui, HDR10+ oui (film hybride). Décodeur D. Appareil A. Rien n'est " +
            "retiré sur cet appareil ; si l'image disparaît, allumer « Compatibilité HDR » (Réglages → En plus).",
            r.content(watchHybrid, "D", "A"))
        assertEquals("HDR du flux : Dolby Vision oui, HDR10+ oui (film hybride). Décodeur D. Appareil A.",
            r.content(filter(HybridHdrMode.AUTO, hevc, true, true), "D", "A"))
        // Keeps only the text before " Déc", so just the stream sentence is compared.
        val seen = { dv: Boolean, h: Boolean -> r.content(filter(HybridHdrMode.WATCH, hevc, dv, h), "D", "A").substringBefore(" Déc") }
        assertEquals("HDR du flux : Dolby Vision oui, HDR10+ non.", seen(true, false))
        assertEquals("HDR du flux : Dolby Vision non, HDR10+ oui.", seen(false, true))
        assertEquals("HDR du flux : ni Dolby Vision ni HDR10+.", seen(false, false))

        assertNull(r.action(watchHybrid))
        assertEquals("Correctif HDR (automatique) : Dolby Vision et HDR10+ retirés avant le décodeur HEVC, le film passe en HDR10.",
            r.action(filter(HybridHdrMode.AUTO, hevc, true, true)))
        assertEquals("Correctif HDR (réglage) : HDR10+ retiré avant le décodeur Dolby Vision, Dolby Vision gardé.",
            r.action(filter(HybridHdrMode.STRICT, HybridHdrPath.DOLBY_DECODER, true, true)))
        assertEquals("Correctif HDR (réglage) : Dolby Vision retiré avant le décodeur HEVC, le film passe en HDR10.",
            r.action(filter(HybridHdrMode.STRICT, hevc, true, false)))
    }

    /**
     * -1, 19, 20 and 22 give null; 0 and 15 give the text for a first frame that is not a key
     * frame; 16, 18 and 21 give the open key frame text.
     */
    @Test fun afterSeekTypes() {
        val r = HybridHdrReport.INSTANCE
        val open = { t: Int -> "Après un saut : reprise sur une image clé ouverte (type $t)." }
        val broken = { t: Int -> "Après un saut : la première image donnée au décodeur n'est pas une image clé (type $t). " +
            "L'image peut rester abîmée jusqu'à la prochaine image clé." }
        assertNull(r.afterSeek(-1))
        assertEquals(broken(0), r.afterSeek(0))
        assertEquals(broken(15), r.afterSeek(15))
        assertEquals(open(16), r.afterSeek(16))
        assertEquals(open(18), r.afterSeek(18))
        assertNull(r.afterSeek(19))
        assertNull(r.afterSeek(20))
        assertEquals(open(21), r.afterSeek(21))
        assertNull(r.afterSeek(22))
    }
}
