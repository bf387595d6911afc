// Stand-in for androidx.core's WindowInsetsCompat (shrunk under package g0): a holder whose field
// impl is the version's implementation; impl.isVisible(types) tells whether all bars of the given
// types are visible (1 status bars, 2 navigation bars). From Android R the platform insets answer;
// before that, the root view's system UI visibility flags do.
package g0

import android.os.Build
import android.view.View
import android.view.WindowInsets

class WindowInsetsCompat(@JvmField val impl: Impl) {
    class Impl(val insets: WindowInsets, val view: View) {
        @Suppress("DEPRECATION")
        fun isVisible(types: Int): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return insets.isVisible(WindowInsetsControllerImpl.platformTypes(types))
            }
            val flags = view.rootView.systemUiVisibility
            if ((types and WindowInsetsControllerImpl.STATUS_BARS) != 0 && (flags and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                return false
            }
            if ((types and WindowInsetsControllerImpl.NAVIGATION_BARS) != 0 && (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                return false
            }
            return true
        }
    }
}
