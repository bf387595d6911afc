/* ScreenEventReceiver's four kinds: screen off closes a ScreenOffDialog, routes, broadcast observer, music volume. */
package app.receiver

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import callbacks.VolumeListener
import common.SharedState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenEventReceiverTest {
    @Test fun fourKinds() {
        val act = Robolectric.setupActivity(Activity::class.java)
        val dialog = ScreenOffDialog(act).apply { show() }
        // The dialog is dismissed only after the looper delivers the screen-off broadcast.
        act.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); shadowOf(Looper.getMainLooper()).idle(); assertFalse(dialog.isShowing)

        var n = 0
        // Kinds 1 and 2 call their observer even with a null intent. Each adds its own amount, so
        // 1 + 10 gives 11.
        ScreenEventReceiver(1, routing.RouteObserver { n++ }).onReceive(act, null)
        ScreenEventReceiver(2, appbar.BroadcastObserver { n += 10 }).onReceive(act, null); assertEquals(11, n)

        val am = act.getSystemService(AudioManager::class.java)!!; am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val seen = ArrayList<String>()
        // The one-argument form follows music volume through the SharedState's callback.
        val r = ScreenEventReceiver(SharedState(am).apply { callback = VolumeListener { v, app -> seen += "$v $app" } })
        val vol = Intent("android.media.VOLUME_CHANGED_ACTION")
        r.onReceive(act, vol)
        r.onReceive(act, Intent(vol).putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING))
        // Only the first broadcast, with no stream type extra, reaches the listener; the
        // STREAM_RING one is dropped. It reports 5 divided by the music stream's maximum, with
        // false as the second value.
        assertEquals(listOf("${5.0 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)} false"), seen)
    }
}
