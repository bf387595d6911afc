/*
 * Stand-in for Flutter's io.flutter.embedding.engine.renderer.FlutterRenderer: the engine's
 * drawing onto the FlutterView, as far as display listeners see it. Once the view has a surface
 * (startRenderingToSurface) the first frame is shown on the next turn of the main looper, and the
 * listeners hear onFlutterUiDisplayed; when the surface goes (stopRenderingToSurface) they hear
 * onFlutterUiNoLongerDisplayed. A listener added while the UI is shown hears onFlutterUiDisplayed
 * at once, as in Flutter.
 */
package io.flutter.embedding.engine.renderer;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FlutterRenderer {
    private final Set<FlutterUiDisplayListener> flutterUiDisplayListeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean rendering;
    private boolean isDisplayingFlutterUi;

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        flutterUiDisplayListeners.add(listener);
        if (isDisplayingFlutterUi) {
            listener.onFlutterUiDisplayed();
        }
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        flutterUiDisplayListeners.remove(listener);
    }

    public void startRenderingToSurface() {
        if (rendering) {
            return;
        }
        rendering = true;
        handler.post(this::onFirstFrame);
    }

    public void stopRenderingToSurface() {
        if (!rendering) {
            return;
        }
        rendering = false;
        if (isDisplayingFlutterUi) {
            isDisplayingFlutterUi = false;
            for (FlutterUiDisplayListener listener : flutterUiDisplayListeners) {
                listener.onFlutterUiNoLongerDisplayed();
            }
        }
    }

    private void onFirstFrame() {
        // A surface that went away before the frame was drawn shows nothing.
        if (!rendering || isDisplayingFlutterUi) {
            return;
        }
        isDisplayingFlutterUi = true;
        for (FlutterUiDisplayListener listener : flutterUiDisplayListeners) {
            listener.onFlutterUiDisplayed();
        }
    }
}
