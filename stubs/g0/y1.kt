// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl35 (shrunk under package g0):
// Android 15 and later. Its additions over Impl30 concern light bar appearance, which no caller
// uses, so the bars go through w1_2's platform controller.
package g0

import android.support.v4.media.session.h_2
import android.view.Window

open class y1(window: Window, keyboard: h_2) : w1_2(window, keyboard)
