/*
 * The Flutter UI display listener that MainActivity adds to the engine's renderer. Until the first
 * Flutter frame is shown the activity leaves focus alone; once the UI is displayed, it enables
 * focus and asks the activity to focus the Flutter view. Later window focus changes go through
 * requestFlutterFocus on their own, and cleanUpFlutterEngine removes the listener and clears
 * focusEnabled again.
 */
package app.ui

import com.example.tv_king.MainActivity

import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener

class DisplayListener(val activity: MainActivity) : FlutterUiDisplayListener {
    override fun onFlutterUiDisplayed() {
        // Set before the request, since requestFlutterFocus returns at once while it is false.
        activity.focusEnabled = true
        activity.requestFlutterFocus()
    }

    /**
     * Focus stays enabled: the view keeps its focus, and only cleanup turns it off.
     */
    override fun onFlutterUiNoLongerDisplayed() {
    }
}
