/*
 * Stand-in for Firebase's com.google.firebase.inject.Deferred: a dependency that may arrive later.
 * A DeferredHandler is given its Provider once the dependency is there.
 */
package com.google.firebase.inject;

public interface Deferred<T> {
    interface DeferredHandler<T> {
        void handle(Provider<T> provider);
    }
}
