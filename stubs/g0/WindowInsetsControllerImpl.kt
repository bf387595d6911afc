// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl (shrunk under package g0): the
// common base of the per-version controllers WindowInsetsControllerImpl20, 26, 30 and 35, with
// only the members MainActivity.updateSystemBars calls. Types use WindowInsetsCompat.Type's bits:
// 1 status bars, 2 navigation bars. Behaviours use WindowInsetsControllerCompat's values: 0 show
// bars by touch, 1 default, 2 show transient bars by swipe.
package g0

import android.view.WindowInsets

abstract class WindowInsetsControllerImpl {
    /** The system bars' behaviour. */
    abstract fun getSystemBarsBehavior(): Int

    /** Sets the system bars' behaviour. */
    abstract fun setSystemBarsBehavior(behavior: Int)

    /** Hides the bars of the given types. */
    abstract fun hide(types: Int)

    /** Shows the bars of the given types. */
    abstract fun show(types: Int)

    companion object {
        const val STATUS_BARS = 1
        const val NAVIGATION_BARS = 2

        /** Maps compat type bits to the platform's WindowInsets.Type bits (Android R and later). */
        @JvmStatic
        fun platformTypes(types: Int): Int {
            var platform = 0
            if ((types and STATUS_BARS) != 0) platform = platform or WindowInsets.Type.statusBars()
            if ((types and NAVIGATION_BARS) != 0) platform = platform or WindowInsets.Type.navigationBars()
            return platform
        }
    }
}
