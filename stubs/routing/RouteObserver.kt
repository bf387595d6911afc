/*
 * Stand-in for a media-route component that re-reads the available routes when a broadcast says
 * they may have changed.
 */
package routing

fun interface RouteObserver {
    fun refresh()
}
