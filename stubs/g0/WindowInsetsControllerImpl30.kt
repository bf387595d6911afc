// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl30 (shrunk under package g0):
// from Android R, the bars and their behaviour go through the window's platform
// WindowInsetsController. The keyboard controller (an h_2 of kind 10) is kept for the IME type,
// which no caller passes.
package g0

import android.support.v4.media.session.h_2
import android.view.Window
import android.view.WindowInsetsController

open class WindowInsetsControllerImpl30(val window: Window, val keyboard: h_2) : WindowInsetsControllerImpl() {
    val controller: WindowInsetsController = requireNotNull(window.insetsController)

    override fun getSystemBarsBehavior(): Int = controller.systemBarsBehavior

    override fun setSystemBarsBehavior(behavior: Int) {
        controller.systemBarsBehavior = behavior
    }

    override fun hide(types: Int) {
        controller.hide(platformTypes(types))
    }

    override fun show(types: Int) {
        controller.show(platformTypes(types))
    }
}
