/*
 * Stand-in for Flutter's io.flutter.embedding.engine.renderer.FlutterUiDisplayListener: hears when
 * Flutter's UI starts and stops being shown.
 */
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void onFlutterUiDisplayed();

    void onFlutterUiNoLongerDisplayed();
}
