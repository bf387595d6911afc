/*
 * Stand-in for the item listener that appcompat's ToolbarActionBar sets on its Toolbar: an item the
 * toolbar leaves is handed to the host window's callback as an options-panel selection
 * (feature 0).
 */
package appbar

import android.view.MenuItem
import android.view.Window

import androidx.appcompat.widget.Toolbar

class ToolbarMenuBridge(val host: Host) : Toolbar.OnMenuItemClickListener {
    /** The action bar side: the window callback of the activity that owns the toolbar. */
    class Host(val windowCallback: Window.Callback)

    override fun onMenuItemClick(item: MenuItem): Boolean =
        host.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
}
