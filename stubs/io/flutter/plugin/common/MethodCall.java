/*
 * Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments.
 * argument(key) reads one entry when the arguments are a map, gives null when there are no
 * arguments, and fails with ClassCastException for arguments of any other kind, as Flutter does.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else {
            throw new ClassCastException();
        }
    }
}
