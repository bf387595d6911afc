/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewRegistry: the factories of the
 * platform view types, by view type name. A name is registered once; a second registration is
 * refused.
 */
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public final class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (viewFactories.containsKey(viewTypeId)) {
            return false;
        }
        viewFactories.put(viewTypeId, factory);
        return true;
    }

    PlatformViewFactory getFactory(String viewTypeId) {
        return viewFactories.get(viewTypeId);
    }
}
