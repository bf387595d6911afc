/*
 * Stand-in for Gson's JsonIOException as its constructors throw it: a type that cannot be built.
 */
package exceptions

class JsonSetupException(message: String) : RuntimeException(message)
