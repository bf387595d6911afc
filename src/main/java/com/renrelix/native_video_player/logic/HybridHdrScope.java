/*
 * Three scope values. The enum has no behaviour beyond its constants and the entries returned by
 * getEntries.
 */
package com.renrelix.native_video_player.logic;

import a.a_2;

public enum HybridHdrScope {
    NONE,
    WATCH,
    FIX,
    ;

    private static final c4.a_2 $ENTRIES = a_2.p(values());

    public static c4.a_2 getEntries() {
        return $ENTRIES;
    }
}
