/*
 * Three modes. HybridHdrReport describes a STRICT fix as coming from the setting and adds its
 * hybrid-stream hint only in WATCH.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HybridHdrMode {
    WATCH,
    AUTO,
    STRICT,
    ;

    private static final EnumEntries<HybridHdrMode> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<HybridHdrMode> getEntries() {
        return ENTRIES;
    }
}
