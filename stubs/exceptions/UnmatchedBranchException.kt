/*
 * Stand-in for kotlin.NoWhenBranchMatchedException: a when over a closed set of states met a value
 * outside it.
 */
package exceptions

class UnmatchedBranchException : RuntimeException()
