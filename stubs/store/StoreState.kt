/*
 * Stand-in for androidx.datastore's State hierarchy: what a data store holds, with a version that
 * grows with each write. UninitializedState is the state before the first read, DataState a read
 * or written value, ErrorState a failed read, and FinalState a store that was shut down.
 */
package store

sealed class StoreState(val version: Int)

class UninitializedState private constructor() : StoreState(-1) {
    companion object {
        @JvmField
        val instance = UninitializedState()
    }
}

class DataState(val value: Any?, version: Int) : StoreState(version)

class ErrorState(val exception: Throwable, version: Int) : StoreState(version)

class FinalState(val exception: Throwable) : StoreState(Int.MAX_VALUE)
