/*
 * A one-argument function whose branch is fixed by kind at construction. Each branch casts its
 * argument to the type it expects, so an argument of the wrong type throws ClassCastException.
 */
package com.renrelix.native_video_player.ai;

import com.renrelix.native_video_player.logic.AudioDiagnosis;
import com.renrelix.native_video_player.logic.AudioRouteState;
import com.renrelix.native_video_player.logic.AudioStages;

import kotlin.jvm.functions.Function1;
import kotlin.random.Random;
import kotlin.sequences.Sequence;

public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object t) {
        switch (this.kind) {
            case 0:
                // A byte becomes two lowercase hex digits, as in ArtCnnAssets' hashes.
                return String.format("%02x", ((Byte) t) & 0xff);
            // Kinds 1 to 3 hand audio readings and findings to the AudioDiagnosis helpers, and
            // kind 4 hands an Integer to AudioRouteState.routeValue.
            case 1:
                return AudioDiagnosis.readingValue((AudioStages.Reading) t);
            case 2:
                return AudioDiagnosis.findingValue((AudioDiagnosis.Finding) t);
            case 3:
                return AudioDiagnosis.findingKey((AudioDiagnosis.Finding) t);
            case 4:
                return AudioRouteState.routeValue((Integer) t);
            case 5:
                return ((Sequence) t).iterator();
            case 6:
                // The argument is only null-checked here, and the result does not depend on its
                // value.
                t.getClass();
                return Random.Default.nextInt(2147418112) + 65536;
            // Any kind outside 0 to 6 returns its argument unchanged.
            default:
                return t;
        }
    }
}
