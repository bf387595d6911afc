/*
 * Stand-in for appcompat's AppCompatTextHelper: the helper bound to one TextView (kind 29 of h_2).
 */
package textview

import android.widget.TextView

class TextViewHelper(val view: TextView)
