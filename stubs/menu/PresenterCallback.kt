/*
 * Stand-in for appcompat's MenuPresenter.Callback: hears a menu closing and is asked to open a
 * submenu (true when it did).
 */
package menu

interface PresenterCallback {
    fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean)

    fun onOpenSubMenu(subMenu: MenuModel): Boolean
}
