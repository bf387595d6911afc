/*
 * Stand-in for androidx.appcompat.widget.Toolbar, as far as its menu handling goes: I is the menu
 * host whose providers see a selected item first, and K the listener told about items they leave.
 * The children are laid out side by side from the start edge, each at its measured size.
 */
package androidx.appcompat.widget

import android.content.Context
import android.view.MenuItem
import android.view.ViewGroup

import menu.MenuHost

open class Toolbar(context: Context) : ViewGroup(context) {
    @JvmField
    val I = MenuHost()

    @JvmField
    var K: OnMenuItemClickListener? = null

    interface OnMenuItemClickListener {
        fun onMenuItemClick(item: MenuItem): Boolean
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            width += child.measuredWidth
            height = maxOf(height, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            child.layout(left, paddingTop, left + child.measuredWidth, paddingTop + child.measuredHeight)
            left += child.measuredWidth
        }
    }
}
