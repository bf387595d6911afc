/*
 * Stand-in for Crashlytics' CrashlyticsNativeComponentDeferredProxy, for the step run once the
 * native component is available: prepareNativeSession takes the session values and the
 * component's provider, and prepares the native session on the provided component.
 */
package com.google.firebase.crashlytics.internal;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Provider;

public final class CrashlyticsNativeComponentDeferredProxy {
    private CrashlyticsNativeComponentDeferredProxy() {
    }

    public static void prepareNativeSession(String sessionId, String generator, long startedAtSeconds, StaticSessionData sessionData, Provider provider) {
        ((CrashlyticsNativeComponent) provider.get()).prepareNativeSession(sessionId, generator, startedAtSeconds, sessionData);
    }
}
