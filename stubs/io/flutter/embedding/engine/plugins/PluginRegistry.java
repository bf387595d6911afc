/*
 * Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: the plugins of one
 * engine, at most one per plugin class. add attaches a plugin to the engine; removeAll detaches
 * every plugin, as the engine does when it is destroyed.
 */
package io.flutter.embedding.engine.plugins;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {
    private static final String TAG = "FlutterEngineCxnRegstry";

    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine ("
                    + pluginBinding.getFlutterEngine() + ").");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
    }

    public void removeAll() {
        List<Class<? extends FlutterPlugin>> classes = new ArrayList<>(plugins.keySet());
        for (Class<? extends FlutterPlugin> pluginClass : classes) {
            FlutterPlugin plugin = plugins.remove(pluginClass);
            plugin.onDetachedFromEngine(pluginBinding);
        }
    }
}
