/*
 * Stand-in for appcompat's SubMenuBuilder: a menu opened from menuItem of parentMenu. Its root is
 * the parent's root, so closing the root closes the whole cascade.
 */
package menu

import android.view.MenuItem

class SubMenuModel(val parentMenu: MenuModel, val menuItem: MenuItem?) : MenuModel() {
    override fun rootMenu(): MenuModel = parentMenu.rootMenu()
}
