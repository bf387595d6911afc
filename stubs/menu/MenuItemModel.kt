/*
 * Stand-in for appcompat's MenuItemImpl: an item that is enabled or not, may carry a submenu, and
 * otherwise runs its click action.
 */
package menu

class MenuItemModel(
    var isEnabled: Boolean = true,
    var subMenu: SubMenuModel? = null,
    var onClick: (() -> Boolean)? = null
) {
    fun hasSubMenu(): Boolean = subMenu != null

    /** Runs the click action; an item without one is not handled. */
    fun click(): Boolean = onClick?.invoke() ?: false
}
