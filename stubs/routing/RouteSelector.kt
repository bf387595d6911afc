/*
 * Stand-in for androidx.mediarouter's MediaRouteSelector: the control categories a route must
 * offer, also kept in a bundle under "controlCategories". EMPTY selects nothing.
 */
package routing

import android.os.Bundle

class RouteSelector(val bundle: Bundle, controlCategories: List<String>) {
    val controlCategories: List<String> = ArrayList(controlCategories)

    companion object {
        @JvmField
        val EMPTY = RouteSelector(Bundle(), emptyList())
    }
}
