/*
 * Stand-in for the listener a Toolbar gives its ActionMenuView: a clicked item goes first to the
 * toolbar's menu host, then to the toolbar's own item listener.
 */
package widget

import android.view.MenuItem

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar

class ToolbarClickHandler(val toolbar: Toolbar) : ActionMenuView.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (toolbar.menuHostHelper.onMenuItemSelected(item)) return true
        return toolbar.onMenuItemClickListener?.onMenuItemClick(item) ?: false
    }
}
