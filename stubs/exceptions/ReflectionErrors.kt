/*
 * Stand-in for Gson's ReflectionHelper error helper: an IllegalAccessException on a constructor that
 * was made accessible is unexpected, and is rethrown as a RuntimeException around it.
 */
package exceptions

object ReflectionErrors {
    @JvmStatic
    fun illegalAccess(e: IllegalAccessException) {
        throw RuntimeException("Unexpected IllegalAccessException occurred. " + e.message, e)
    }
}
