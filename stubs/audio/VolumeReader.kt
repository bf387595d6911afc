/*
 * Stand-in for a volume plugin's reader: the music stream's volume as a fraction of its maximum,
 * from 0.0 to 1.0 (0.0 when the maximum is 0).
 */
package audio

import android.media.AudioManager

object VolumeReader {
    @JvmStatic
    fun currentVolume(audioManager: AudioManager): Double {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return 0.0
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max
    }
}
