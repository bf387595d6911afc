/*
 * Stand-in for Crashlytics' CrashlyticsNativeComponent: the native crash handler, which prepares
 * itself for a new session.
 */
package com.google.firebase.crashlytics.internal;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public interface CrashlyticsNativeComponent {
    void prepareNativeSession(String sessionId, String generator, long startedAtSeconds, StaticSessionData sessionData);
}
