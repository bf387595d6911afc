/*
 * Stand-in for a small library holder that pairs a source object (a view, a system service) with
 * the callback that wants to hear about it.
 */
package common

class SharedState(val source: Any?) {
    var callback: Any? = null
}
