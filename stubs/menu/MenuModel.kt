/*
 * Stand-in for appcompat's MenuBuilder: a menu that tells its registered PresenterCallbacks when
 * it closes and asks them to open its submenus. rootMenu is the menu itself for a top-level menu;
 * SubMenuModel answers with its parent's root.
 */
package menu

open class MenuModel {
    /** Told, in order of registration, when this menu closes or opens a submenu. */
    val presenters = ArrayList<PresenterCallback>()

    private var isClosing = false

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

    /** Asks the presenters in turn to open subMenu; true as soon as one did. */
    fun openSubMenu(subMenu: SubMenuModel): Boolean = presenters.toList().any { it.onOpenSubMenu(subMenu) }
}
