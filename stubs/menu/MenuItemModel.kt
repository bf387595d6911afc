/*
 * Stand-in for appcompat's MenuItemImpl: an item that is enabled or not and may carry a submenu.
 */
package menu

class MenuItemModel(
    var isEnabled: Boolean = true,
    var subMenu: SubMenuModel? = null
)
