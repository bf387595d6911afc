/*
 * Stand-in for the delayed hover action of appcompat's CascadingMenuPopup (kind 2), which an h_2
 * whose delegate is a CascadingPopup posts 200 ms ahead: it closes the menu shown after the hovered
 * one, then opens the hovered item's submenu when the item is enabled and has one, without closing
 * the menu.
 */
package routing

import menu.MenuItemModel
import menu.MenuModel
import menu.ShownMenu

class PendingAction(
    val owner: Any?,
    val next: ShownMenu?,
    val item: MenuItemModel,
    val menu: MenuModel,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                next?.menu?.close(false)
                val subMenu = item.subMenu
                if (item.isEnabled && subMenu != null) {
                    menu.openSubMenu(subMenu)
                }
            }
            else -> throw UnsupportedOperationException("PendingAction kind $kind")
        }
    }
}
