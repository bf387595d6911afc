/*
 * Caps the player's target buffer size on devices short of memory: 24 MiB on devices that call
 * themselves low-RAM or have at most 1 GiB, 40 MiB up to 2 GiB. Any other device, or an unknown
 * total (0), gets null and keeps the load control's default.
 */
package com.renrelix.native_video_player.logic

object LowRamBuffer {
    private const val GIB = 1024L * 1024 * 1024
    const val SMALL_TARGET_BYTES = 24 * 1024 * 1024
    const val MEDIUM_TARGET_BYTES = 40 * 1024 * 1024

    fun targetBytes(totalMemBytes: Long, lowRamDevice: Boolean): Int? = when {
        lowRamDevice -> SMALL_TARGET_BYTES
        totalMemBytes <= 0L -> null
        totalMemBytes <= GIB -> SMALL_TARGET_BYTES
        totalMemBytes <= 2 * GIB -> MEDIUM_TARGET_BYTES
        else -> null
    }
}
