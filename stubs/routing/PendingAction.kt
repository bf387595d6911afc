/*
 * Stand-in for the delayed hover action of appcompat's CascadingMenuPopup (kind 2), which an h_2
 * whose delegate is a CascadingPopup posts 200 ms ahead: it closes the menu shown after the hovered
 * one, then runs the hovered item when it is enabled and has a submenu, without closing the menu.
 */
package routing

import android.support.v4.media.session.h_2

import menu.CascadingPopup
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
                val popup = (owner as h_2).delegate as CascadingPopup
                if (next != null) {
                    popup.shouldCloseImmediately = true
                    next.menu.close(false)
                    popup.shouldCloseImmediately = false
                }
                if (item.isEnabled && item.hasSubMenu()) {
                    menu.performItemAction(item, MenuModel.FLAG_PERFORM_NO_CLOSE)
                }
            }
            else -> throw UnsupportedOperationException("PendingAction kind $kind")
        }
    }
}
