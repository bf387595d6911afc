/*
 * Stand-in for appcompat's MenuBuilder: a menu that tells its registered PresenterCallbacks when
 * it closes and performs item actions. rootMenu is the menu itself for a top-level menu;
 * SubMenuModel answers with its parent's root.
 */
package menu

open class MenuModel {
    /** Told, in order of registration, when this menu closes or opens a submenu. */
    val presenters = ArrayList<PresenterCallback>()

    var isClosing = false
        private set

    open fun rootMenu(): MenuModel = this

    /** Closes the menu once: a close started while one is running is ignored. */
    fun close(allMenusAreClosing: Boolean) {
        if (isClosing) return
        isClosing = true
        try {
            for (presenter in presenters.toList()) {
                presenter.onCloseMenu(this, allMenusAreClosing)
            }
        } finally {
            isClosing = false
        }
    }

    /**
     * Runs the item: an item with a submenu opens it through the presenters, and any other item
     * calls its click action. Unless flags has FLAG_PERFORM_NO_CLOSE, the menu closes afterwards
     * when nothing was opened. Returns whether the item was handled.
     */
    fun performItemAction(item: MenuItemModel, flags: Int): Boolean {
        if (!item.isEnabled) return false
        val subMenu = item.subMenu
        val handled = if (subMenu != null) {
            presenters.toList().any { it.onOpenSubMenu(subMenu) }
        } else {
            item.click()
        }
        if (flags and FLAG_PERFORM_NO_CLOSE == 0 && (subMenu == null || !handled)) {
            close(true)
        }
        return handled
    }

    companion object {
        const val FLAG_PERFORM_NO_CLOSE = 4
    }
}
