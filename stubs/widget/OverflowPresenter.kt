/*
 * Stand-in for appcompat's ActionMenuPresenter (BaseMenuPresenter) as seen by its popup callback:
 * the menu it presents and the callback it reports closing and submenus to. initForMenu binds it to
 * a menu.
 */
package widget

import menu.MenuModel
import menu.PresenterCallback

class OverflowPresenter(var presenterCallback: PresenterCallback? = null) {
    var menu: MenuModel? = null
        private set

    fun initForMenu(menu: MenuModel) {
        this.menu = menu
    }
}
