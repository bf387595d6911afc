/*
 * Stand-in for a library lambda holder whose kind picks what run does. Kind 11 is the action that
 * h_2.requestFocusSafely posts to the view that got focus: it shows the soft keyboard for that view
 * through the InputMethodManager, with flags 0.
 */
package androidx.lifecycle

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class f0_2(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                val view = target as View
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(view, 0)
            }
            else -> throw UnsupportedOperationException("f0_2 kind $kind")
        }
    }
}
