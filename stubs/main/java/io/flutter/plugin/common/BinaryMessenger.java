// Stand-in for the Flutter embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.common;

/** Carries method calls between the app and the Dart side, by channel name. */
public interface BinaryMessenger {
  /** Registers (or with null removes) the handler for calls that Dart makes on a channel. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** A call that the app makes to Dart on a channel. */
  void invokeMethod(String channel, String method, Object arguments);
}
