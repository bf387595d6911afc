/*
 * Stand-in for kotlin.reflect.KProperty as a property delegate sees it: the property's name.
 */
package reflect

open class PropertyRef<out V>(val name: String) {
    override fun toString(): String = "property $name"
}
