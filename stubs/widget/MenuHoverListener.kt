/*
 * Stand-in for appcompat's MenuItemHoverListener: hears the pointer entering an item of a menu and
 * leaving it.
 */
package widget

import android.view.MenuItem

import menu.MenuItemModel
import menu.MenuModel

interface MenuHoverListener {
    fun onHoverEnter(menu: MenuModel, item: MenuItemModel)

    fun onHoverExit(menu: MenuModel, menuItem: MenuItem)
}
