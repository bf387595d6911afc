// Stand-in for androidx.core's ViewCompat.getRootWindowInsets (shrunk under package g0):
// the root window insets of a view as a WindowInsetsCompat, or null when the view is not attached
// or the platform is older than Android M.
package g0

import android.os.Build
import android.view.View

object ViewCompat {
    @JvmStatic
    fun getRootWindowInsets(view: View): WindowInsetsCompat? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        val insets = view.rootWindowInsets ?: return null
        return WindowInsetsCompat(WindowInsetsCompat.Impl(insets, view))
    }
}
