/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformView: an Android view that Flutter
 * shows inside its UI, and its disposal when Dart no longer shows it.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
