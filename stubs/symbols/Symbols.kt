/*
 * Stand-in for kotlinx.coroutines' internal symbols: NULL_VALUE stands for null inside a
 * MutableValue, so a stored null can be told apart from a missing value.
 */
package symbols

object Symbols {
    @JvmField
    val NULL_VALUE: Any = Any()
}
