/*
 * Stand-in for Firebase's com.google.firebase.inject.Provider: hands out the value it provides.
 */
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
