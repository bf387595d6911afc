/*
 * Chooses the order in which decoders are tried. In safe mode, software codecs are put ahead of
 * the others. In every other case the list the caller passed in is returned unchanged.
 */
package com.renrelix.native_video_player.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public final class CodecOrder {
    public static final CodecOrder INSTANCE = new CodecOrder();

    private CodecOrder() {
    }

    /**
     * Lower-casing with Locale.ROOT keeps the prefix test independent of the device language. A
     * name starting with either the omx.google. or the c2.android. prefix counts as software.
     */
    public final boolean isSoftware(String codecName) {
        String lower = codecName.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("omx.google.")) {
            return lower.startsWith("c2.android.");
        }
        return true;
    }

    /**
     * Returns the same list instance when it is empty, when safe mode is off, or when it holds no
     * software codec. Otherwise it builds the software list and the remaining list, each in input
     * order, and returns them joined by CollectionsKt.plus, software first.
     */
    public final List<NamedCodec> order(List<NamedCodec> candidates, boolean safeMode) {
        if (candidates.isEmpty() || !safeMode) {
            return candidates;
        }
        List<NamedCodec> software = new ArrayList<>();
        for (NamedCodec codec : candidates) {
            if (isSoftware(codec.getName())) {
                software.add(codec);
            }
        }
        if (software.isEmpty()) {
            return candidates;
        }
        List<NamedCodec> others = new ArrayList<>();
        for (NamedCodec codec : candidates) {
            if (!isSoftware(codec.getName())) {
                others.add(codec);
            }
        }
        return CollectionsKt.plus(software, others);
    }
}
