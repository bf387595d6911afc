/*
 * Stand-in for Crashlytics' StaticSessionData: the facts about the app, the OS and the device that
 * stay the same for one session and go to the native crash component with it.
 */
package com.google.firebase.crashlytics.internal.model;

public final class StaticSessionData {
    public final String appIdentifier;
    public final String osRelease;
    public final String deviceModel;

    public StaticSessionData(String appIdentifier, String osRelease, String deviceModel) {
        this.appIdentifier = appIdentifier;
        this.osRelease = osRelease;
        this.deviceModel = deviceModel;
    }
}
