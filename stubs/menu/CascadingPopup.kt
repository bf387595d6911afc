/*
 * Stand-in for appcompat's CascadingMenuPopup: shows menus one after the other (a menu and then
 * its submenus) and keeps them in shownMenus in that order. When a shown menu closes, it and every
 * menu shown after it are taken off the list. handler carries the delayed hover actions, posted
 * with the hovered menu as token.
 */
package menu

import android.os.Handler
import android.os.Looper

class CascadingPopup(val handler: Handler = Handler(Looper.getMainLooper())) : PresenterCallback {
    val shownMenus = ArrayList<ShownMenu>()

    /** Adds menu after the menus already shown and follows its closing. */
    fun show(menu: MenuModel): ShownMenu {
        val shown = ShownMenu(menu)
        shownMenus.add(shown)
        menu.presenters.add(this)
        return shown
    }

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        val index = shownMenus.indexOfFirst { it.menu === menu }
        if (index < 0) return
        val closed = shownMenus.subList(index, shownMenus.size).toList()
        shownMenus.subList(index, shownMenus.size).clear()
        for (shown in closed) {
            shown.menu.presenters.remove(this)
        }
        if (shownMenus.isEmpty()) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onOpenSubMenu(subMenu: MenuModel): Boolean {
        if (shownMenus.any { it.menu === subMenu }) return false
        show(subMenu)
        return true
    }
}
