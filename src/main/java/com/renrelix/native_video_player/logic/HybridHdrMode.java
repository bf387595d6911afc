/*
 * Three modes. HybridHdrReport describes a STRICT fix as coming from the setting and adds its
 * hybrid-stream hint only in WATCH.
 */
package com.renrelix.native_video_player.logic;

import a.a_2;

public enum HybridHdrMode {
    WATCH,
    AUTO,
    STRICT,
    ;

    private static final c4.a_2 $ENTRIES = a_2.p(values());

    public static c4.a_2 getEntries() {
        return $ENTRIES;
    }
}
