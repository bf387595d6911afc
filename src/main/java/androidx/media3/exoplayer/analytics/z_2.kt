/*
 * The app's own lambda holder under this package; the kind given at construction decides what an
 * instance does. Kind 16 is the method call handler of com.sevenmotion.zuno/field_keys, which
 * turns remote key capture on and off in FlutterKeys. The companion's warn reports a message to
 * the log and returns, so callers such as VideoPublisher go on normally after it.
 */
package androidx.media3.exoplayer.analytics

import android.util.Log

import app.keys.FlutterKeys

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class z_2(val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            16 -> when (call.method) {
                "setEnabled" -> {
                    // Comparing with true makes a missing or non-boolean argument switch capture
                    // off.
                    FlutterKeys.enabled = call.argument<Any>("enabled") == true
                    result.success(null)
                }
                else -> result.notImplemented()
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Logs message as a warning; nothing is thrown.
         */
        @JvmStatic
        fun warn(message: String) {
            Log.w("Zuno", message)
        }
    }
}
