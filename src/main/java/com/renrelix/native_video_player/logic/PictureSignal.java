/*
 * Five categories of playback signal, with no behaviour beyond the constants and the entries
 * returned by getEntries.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PictureSignal {
    DECODE,
    BLACK_OR_FROZEN,
    NETWORK,
    AUDIO,
    OTHER,
    ;

    private static final EnumEntries<PictureSignal> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<PictureSignal> getEntries() {
        return ENTRIES;
    }
}
