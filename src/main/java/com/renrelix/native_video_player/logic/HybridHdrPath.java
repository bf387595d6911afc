/*
 * The decoder that removal happens before. HybridHdrReport says Dolby Vision is kept only for
 * DOLBY_DECODER.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HybridHdrPath {
    HEVC_DECODER,
    DOLBY_DECODER,
    ;

    private static final EnumEntries<HybridHdrPath> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<HybridHdrPath> getEntries() {
        return ENTRIES;
    }
}
