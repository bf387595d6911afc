/*
 * Stand-in for androidx.core's SoftwareKeyboardControllerCompat as built from API 30 on (kind 9,
 * the keyboard of a view): it hides and shows the input method through the view's
 * WindowInsetsController. Before the first show, focus goes where h_2.requestFocusSafely sends it:
 * a text editor takes it itself, otherwise the root's focused view or content view is used.
 */
package keyboard

import android.view.View
import android.view.WindowInsets

class KeyboardControl(val kind: Int, view: View?) {
    var view: View? = view

    fun hideKeyboard() {
        val view = view ?: return
        view.windowInsetsController?.hide(WindowInsets.Type.ime())
    }

    fun requestFocusSafely() {
        val view = view ?: return
        val target = if (view.isInEditMode || view.onCheckIsTextEditor()) {
            view.requestFocus()
            view
        } else {
            view.rootView.findFocus()
        } ?: view.rootView.findViewById<View>(android.R.id.content)
        if (target != null && target.hasWindowFocus()) {
            target.post { target.windowInsetsController?.show(WindowInsets.Type.ime()) }
        }
    }
}
