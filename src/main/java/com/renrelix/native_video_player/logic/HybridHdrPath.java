/*
 * The decoder that removal happens before. HybridHdrReport says Dolby Vision is kept only for
 * DOLBY_DECODER.
 */
package com.renrelix.native_video_player.logic;

import a.a_2;

public enum HybridHdrPath {
    HEVC_DECODER,
    DOLBY_DECODER,
    ;

    private static final c4.a_2 $ENTRIES = a_2.p(values());

    public static c4.a_2 getEntries() {
        return $ENTRIES;
    }
}
