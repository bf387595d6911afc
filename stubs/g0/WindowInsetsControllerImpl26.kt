// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl26 (shrunk under package g0):
// Android O to Q. It only adds light navigation bar handling to Impl20, which no caller uses, so
// the bars are driven by WindowInsetsControllerImpl20's system UI visibility flags.
package g0

import android.support.v4.media.session.h_2
import android.view.Window

open class WindowInsetsControllerImpl26(window: Window, keyboard: h_2) : WindowInsetsControllerImpl20(window, keyboard)
