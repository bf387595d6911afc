/*
 * Stand-in for appcompat's CascadingMenuPopup.CascadingMenuInfo: one menu currently shown by a
 * CascadingPopup.
 */
package menu

class ShownMenu(val menu: MenuModel)
