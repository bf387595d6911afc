// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl20 (shrunk under package g0):
// works on the decor view's system UI visibility flags, as before Android R. The keyboard
// controller (an h_2 of kind 10) is kept for the IME type, which no caller passes.
package g0

import android.support.v4.media.session.h_2
import android.view.View
import android.view.Window
import android.view.WindowManager

@Suppress("DEPRECATION")
open class WindowInsetsControllerImpl20(val window: Window, val keyboard: h_2) : WindowInsetsControllerImpl() {
    override fun getSystemBarsBehavior(): Int {
        val flags = window.decorView.systemUiVisibility
        return when {
            (flags and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0 -> 2
            (flags and View.SYSTEM_UI_FLAG_IMMERSIVE) != 0 -> 1
            else -> 0
        }
    }

    override fun setSystemBarsBehavior(behavior: Int) {
        when (behavior) {
            0 -> unsetSystemUiFlag(View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            1 -> {
                unsetSystemUiFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                setSystemUiFlag(View.SYSTEM_UI_FLAG_IMMERSIVE)
            }
            2 -> {
                unsetSystemUiFlag(View.SYSTEM_UI_FLAG_IMMERSIVE)
                setSystemUiFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    /**
     * Only the status and navigation bits act here and in show; in this stub the IME bit is
     * ignored, unlike androidx's Impl20, which hides or shows the keyboard through its keyboard
     * controller.
     */
    override fun hide(types: Int) {
        if ((types and STATUS_BARS) != 0) setSystemUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN)
        if ((types and NAVIGATION_BARS) != 0) setSystemUiFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun show(types: Int) {
        if ((types and STATUS_BARS) != 0) {
            unsetSystemUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if ((types and NAVIGATION_BARS) != 0) unsetSystemUiFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    fun setSystemUiFlag(flag: Int) {
        val decor = window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or flag
    }

    fun unsetSystemUiFlag(flag: Int) {
        val decor = window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility and flag.inv()
    }
}
