/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterView: the focusable view that shows
 * the Flutter UI and holds the platform views. While it is attached to an engine and to a window
 * it gives the engine's renderer its surface; leaving the window or the engine takes it away.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    private FlutterEngine flutterEngine;

    public FlutterView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return flutterEngine;
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        if (this.flutterEngine == flutterEngine) {
            return;
        }
        if (this.flutterEngine != null) {
            detachFromFlutterEngine();
        }
        this.flutterEngine = flutterEngine;
        flutterEngine.getPlatformViewsController().attachToView(this);
        if (isAttachedToWindow()) {
            flutterEngine.getRenderer().startRenderingToSurface();
        }
    }

    public void detachFromFlutterEngine() {
        if (flutterEngine == null) {
            return;
        }
        flutterEngine.getRenderer().stopRenderingToSurface();
        flutterEngine.getPlatformViewsController().detachFromView();
        flutterEngine = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (flutterEngine != null) {
            flutterEngine.getRenderer().startRenderingToSurface();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (flutterEngine != null) {
            flutterEngine.getRenderer().stopRenderingToSurface();
        }
        super.onDetachedFromWindow();
    }
}
