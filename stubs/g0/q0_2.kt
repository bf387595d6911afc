// Stand-in for androidx.core's ViewCompat.getRootWindowInsets (shrunk under package g0 as q0_2.a):
// the root window insets of a view as a WindowInsetsCompat, or null when the view is not attached
// or the platform is older than Android M.
package g0

import android.os.Build
import android.view.View

object q0_2 {
    @JvmStatic
    fun a(view: View): WindowInsetsCompat? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        val insets = view.rootWindowInsets ?: return null
        return WindowInsetsCompat(WindowInsetsCompat.Impl(insets, view))
    }
}
