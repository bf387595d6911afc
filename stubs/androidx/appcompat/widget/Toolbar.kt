/*
 * Stand-in for androidx.appcompat.widget.Toolbar, as far as its menu handling goes: menuHostHelper
 * is the menu host whose providers see a selected item first, and onMenuItemClickListener the
 * listener told about items they leave.
 * The children are laid out side by side from the start edge (a horizontal LinearLayout).
 */
package androidx.appcompat.widget

import android.content.Context
import android.view.MenuItem
import android.widget.LinearLayout

import menu.MenuHost

open class Toolbar(context: Context) : LinearLayout(context) {
    @JvmField
    val menuHostHelper = MenuHost()

    @JvmField
    var onMenuItemClickListener: OnMenuItemClickListener? = null

    interface OnMenuItemClickListener {
        fun onMenuItemClick(item: MenuItem): Boolean
    }
}
