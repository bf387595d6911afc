/*
 * Stand-in for Gson's ObjectConstructor: builds one new instance each time construct is called.
 */
package common

fun interface InstanceFactory {
    fun construct(): Any?
}
