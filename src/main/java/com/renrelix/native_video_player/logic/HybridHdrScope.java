/*
 * Three scope values. The enum has no behaviour beyond its constants and the entries returned by
 * getEntries.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HybridHdrScope {
    NONE,
    WATCH,
    FIX,
    ;

    private static final EnumEntries<HybridHdrScope> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<HybridHdrScope> getEntries() {
        return ENTRIES;
    }
}
