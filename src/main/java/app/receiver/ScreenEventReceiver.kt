/*
 * Routes each broadcast to one target chosen by kind: 0 dismisses a ScreenOffDialog when the
 * screen turns off, 1 refreshes a RouteObserver, 2 notifies a BroadcastObserver, and any other
 * kind reports music volume changes.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import appbar.BroadcastObserver

import audio.VolumeReader

import callbacks.VolumeListener

import common.SharedState

import routing.RouteObserver

class ScreenEventReceiver(val kind: Int, val target: Any?) : BroadcastReceiver() {
    /**
     * Kind 3 reaches the else branch, so this SharedState must hold a VolumeListener callback and
     * an AudioManager source.
     */
    constructor(state: SharedState) : this(3, state)

    override fun onReceive(context: Context, intent: Intent?) {
        when (kind) {
            0 -> {
                if (intent?.action.equals(Intent.ACTION_SCREEN_OFF)) (target as ScreenOffDialog).dismiss()
            }

            1 -> (target as RouteObserver).refresh()
            2 -> (target as BroadcastObserver).onBroadcast()
            else -> {
                if (intent != null && intent.action == "android.media.VOLUME_CHANGED_ACTION") {
                    val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)

                    // A missing stream extra defaults to STREAM_MUSIC and is reported; changes to
                    // other streams are ignored.
                    if (streamType == AudioManager.STREAM_MUSIC) {
                        val state = target as SharedState
                        (state.callback as VolumeListener).invoke(VolumeReader.currentVolume(state.source as AudioManager), false)
                    }
                }
            }
        }
    }
}
