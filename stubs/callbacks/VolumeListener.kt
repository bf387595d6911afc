/*
 * Stand-in for a volume plugin's listener: told the new music volume (0.0 to 1.0) and whether the
 * change came from the app itself (false for the system's volume broadcast).
 */
package callbacks

fun interface VolumeListener {
    fun invoke(volume: Double, fromApp: Boolean)
}
