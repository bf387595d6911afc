/*
 * Stand-in for androidx.core.view.MenuHostHelper as a Toolbar holds it: the menu providers added
 * to it are asked in turn about a selected item, and onMenuItemSelected answers whether one of them
 * handled it.
 */
package menu

import android.view.MenuItem

class MenuHost {
    val providers = ArrayList<(MenuItem) -> Boolean>()

    /** True as soon as a provider handles item; later providers are not asked. */
    fun onMenuItemSelected(item: MenuItem): Boolean {
        for (provider in providers.toList()) {
            if (provider(item)) return true
        }
        return false
    }
}
