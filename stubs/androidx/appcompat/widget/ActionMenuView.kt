/*
 * Stand-in for androidx.appcompat.widget.ActionMenuView, as far as its menu callbacks go:
 * menuBuilderCallback hears mode changes, and onMenuItemClickListener is told of clicked items (a
 * Toolbar's ToolbarClickHandler when the view sits in a Toolbar). Items are laid out in a row (a LinearLayout is horizontal by default).
 */
package androidx.appcompat.widget

import android.content.Context
import android.view.MenuItem
import android.widget.LinearLayout

import menu.MenuCallback

open class ActionMenuView(context: Context) : LinearLayout(context) {
    @JvmField
    var menuBuilderCallback: MenuCallback? = null

    @JvmField
    var onMenuItemClickListener: OnMenuItemClickListener? = null

    interface OnMenuItemClickListener {
        fun onMenuItemClick(item: MenuItem): Boolean
    }
}
