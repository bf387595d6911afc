/*
 * Process-wide state of remote key capture. MainActivity stores the field_keys channel here when
 * it configures the engine and clears both fields on cleanup; the field_keys handler switches
 * enabled, and dispatchKeyEvent reads it to turn mapped keys into move calls on the channel.
 */
package app.keys

import io.flutter.plugin.common.MethodChannel

object FlutterKeys {
    /**
     * The com.sevenmotion.zuno/field_keys channel, or null before configureFlutterEngine and
     * after cleanUpFlutterEngine.
     */
    var channel: MethodChannel? = null

    /**
     * Off until Dart turns capture on; while off, every key reaches the activity as usual.
     */
    var enabled = false
}
