/*
 * A dialog that closes itself when the screen turns off. While it is shown, a kind 0
 * ScreenEventReceiver listens for ACTION_SCREEN_OFF and calls dismiss; the receiver is registered
 * when the dialog starts and removed again when it stops, so a closed dialog hears nothing.
 */
package app.receiver

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ScreenOffDialog(context: Context) : Dialog(context) {
    private val screenOffReceiver = ScreenEventReceiver(0, this)
    private var registered = false

    override fun onStart() {
        super.onStart()
        if (!registered) {
            context.registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
            registered = true
        }
    }

    override fun onStop() {
        if (registered) {
            context.unregisterReceiver(screenOffReceiver)
            registered = false
        }
        super.onStop()
    }
}
