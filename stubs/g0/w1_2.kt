// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl30 (shrunk under package g0):
// from Android R, the bars and their behaviour go through the window's platform
// WindowInsetsController. The keyboard controller (an h_2 of kind 10) is kept for the IME type,
// which no caller passes.
package g0

import android.support.v4.media.session.h_2
import android.view.Window
import android.view.WindowInsetsController

open class w1_2(val window: Window, val keyboard: h_2) : WindowInsetsControllerImpl() {
    val controller: WindowInsetsController = requireNotNull(window.insetsController)

    override fun w(): Int = controller.systemBarsBehavior

    override fun M(behavior: Int) {
        controller.systemBarsBehavior = behavior
    }

    override fun z(types: Int) {
        controller.hide(platformTypes(types))
    }

    override fun O(types: Int) {
        controller.show(platformTypes(types))
    }
}
