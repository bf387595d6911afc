/*
 * Five categories of playback signal, with no behaviour beyond the constants and the entries
 * returned by getEntries.
 */
package com.renrelix.native_video_player.logic;

import a.a_2;

public enum PictureSignal {
    DECODE,
    BLACK_OR_FROZEN,
    NETWORK,
    AUDIO,
    OTHER,
    ;

    private static final c4.a_2 $ENTRIES = a_2.p(values());

    public static c4.a_2 getEntries() {
        return $ENTRIES;
    }
}
