// Stand-in for the Flutter embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.common;

/** A named channel: Dart's calls reach its handler, invokeMethod reaches Dart. */
public class MethodChannel {
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMethodCallHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    messenger.invokeMethod(name, method, arguments);
  }
}
