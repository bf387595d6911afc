/*
 * Stand-in for androidx.core's SoftwareKeyboardControllerCompat as built from API 30 on (kind 9,
 * the keyboard of a view): it holds the view whose keyboard it controls.
 */
package keyboard

import android.view.View

class KeyboardControl(val kind: Int, view: View?) {
    var view: View? = view
}
