// Stand-in for the Flutter embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments, as Dart sent them. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key when the arguments are a map; null otherwise. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
    return null;
  }
}
