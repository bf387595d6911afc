/*
 * Stand-in for appcompat's MenuBuilder.Callback: hears item selection and mode changes of a menu.
 */
package menu

import android.view.MenuItem

interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel, menuItem: MenuItem): Boolean

    fun onMenuModeChange(menu: MenuModel)
}
