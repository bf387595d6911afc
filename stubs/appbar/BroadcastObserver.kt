/*
 * Stand-in for a library component that reacts to a broadcast it registered for; the receiver only
 * tells it that one arrived.
 */
package appbar

fun interface BroadcastObserver {
    fun onBroadcast()
}
