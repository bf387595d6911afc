// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl35 (shrunk under package g0):
// Android 15 and later. Its additions over Impl30 concern light bar appearance, which no caller
// uses, so the bars go through WindowInsetsControllerImpl30's platform controller.
package g0

import android.support.v4.media.session.h_2
import android.view.Window

open class WindowInsetsControllerImpl35(window: Window, keyboard: h_2) : WindowInsetsControllerImpl30(window, keyboard)
