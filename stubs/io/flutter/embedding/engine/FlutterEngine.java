/*
 * Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: holds the Dart executor (the
 * messenger to Dart), the renderer, the platform views and the plugins of one Flutter UI. destroy
 * detaches the plugins, disposes the platform views still alive and closes the messenger, in
 * Flutter's order.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final PluginRegistry pluginRegistry = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
            this, dartExecutor.getBinaryMessenger(), platformViewsController.getRegistry()));

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public void destroy() {
        pluginRegistry.removeAll();
        platformViewsController.disposeAllViews();
        dartExecutor.onDetachedFromJNI();
    }
}
