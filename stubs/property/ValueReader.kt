/*
 * Stand-in for kotlin.properties.ReadOnlyProperty: reads the value of a delegated property for a
 * receiver.
 */
package property

import reflect.PropertyRef

interface ValueReader {
    fun getValue(r: Any?, property: PropertyRef<*>): Any?
}
