/*
 * Lists the reasons for skipping the AI picture path. They range from setup, GPU and memory
 * checks, through benchmark mismatches, to failures and changes during playback.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AiBypassReason {
    NOT_CONFIGURED,
    GPU_UNSUPPORTED,
    GEOMETRY_INVALID,
    OUTPUT_TOO_LARGE,
    MEMORY_UNKNOWN,
    MEMORY_LOW,
    HDR_OR_DRM,
    BENCHMARK_MISSING,
    BENCHMARK_OTHER_MODEL,
    BENCHMARK_OTHER_DRIVER,
    BENCHMARK_OTHER_SIZE,
    BENCHMARK_INCOMPLETE,
    NUMERICAL_CHECK_FAILED,
    TOO_SLOW,
    INFERENCE_FAILED,
    FRAME_DEADLINE,
    MARGIN_LOST,
    PLAYBACK_STARTED,
    FLOAT_TEXTURE_UNSUPPORTED,
    SHADER_PRECISION_UNSUPPORTED,
    MODEL_INTEGRITY,
    GL_FAILURE,
    GEOMETRY_CHANGED,
    UPSCALE_NOT_USEFUL,
    NATIVE_4K,
    SOURCE_UNKNOWN,
    CADENCE_CHANGED,
    ;

    /**
     * The entries are built once from values() when the class initialises, and getEntries returns
     * that same object on every call.
     */
    private static final EnumEntries<AiBypassReason> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AiBypassReason> getEntries() {
        return ENTRIES;
    }
}
