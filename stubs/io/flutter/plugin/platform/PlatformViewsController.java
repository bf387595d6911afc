/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController: creates the platform
 * views that Dart asks for and places them in the FlutterView. createPlatformView looks up the
 * factory of the view type, decodes the encoded creation arguments with the factory's codec,
 * creates the view and adds its Android view to the FlutterView, filling it. The engine disposes
 * every view that is still alive when it is destroyed, then takes its Android view out.
 */
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final Map<Integer, PlatformView> platformViews = new LinkedHashMap<>();
    private ViewGroup flutterView;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attachToView(ViewGroup flutterView) {
        this.flutterView = flutterView;
    }

    public void detachFromView() {
        this.flutterView = null;
    }

    public PlatformView createPlatformView(Context context, String viewType, int viewId, ByteBuffer params) {
        PlatformViewFactory factory = registry.getFactory(viewType);
        if (factory == null) {
            throw new IllegalStateException(
                    "Trying to create a platform view of unregistered type: " + viewType);
        }
        if (platformViews.containsKey(viewId)) {
            throw new IllegalStateException(
                    "Trying to create an already created platform view, view id: " + viewId);
        }
        Object createParams = params == null ? null : factory.getCreateArgsCodec().decodeMessage(params);
        PlatformView platformView = factory.create(context, viewId, createParams);
        platformViews.put(viewId, platformView);
        View embedded = platformView.getView();
        if (embedded == null) {
            throw new IllegalStateException("PlatformView#getView() returned null, but an Android view reference was expected.");
        }
        if (flutterView != null) {
            flutterView.addView(embedded, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return platformView;
    }

    public void disposeAllViews() {
        for (PlatformView platformView : platformViews.values()) {
            View embedded = platformView.getView();
            platformView.dispose();
            if (embedded != null && embedded.getParent() instanceof ViewGroup) {
                ((ViewGroup) embedded.getParent()).removeView(embedded);
            }
        }
        platformViews.clear();
    }
}
