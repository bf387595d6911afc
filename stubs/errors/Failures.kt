/*
 * Stand-in for the error helper of Gson's ConstructorConstructor: a constructor that threw is
 * reported as a RuntimeException carrying the message and the constructor's own exception.
 */
package errors

object Failures {
    @JvmStatic
    fun invocationFailed(message: String, cause: Throwable?) {
        throw RuntimeException(message, cause)
    }
}
