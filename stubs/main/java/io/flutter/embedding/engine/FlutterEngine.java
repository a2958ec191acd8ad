// Stand-in for the Flutter embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's part that this app uses: a messenger that routes Dart's calls to the handler
 * registered for the channel, and records what the app sends to Dart so that a host can play and
 * read the Dart side.
 */
public class FlutterEngine {
  /** One call that the app sent to Dart. */
  public static final class Sent {
    public final String channel;
    public final String method;
    public final Object arguments;

    Sent(String channel, String method, Object arguments) {
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }
  }

  public static final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Sent> sent = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
      return this;
    }

    @Override
    public synchronized void setMethodCallHandler(
        String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) handlers.remove(channel);
      else handlers.put(channel, handler);
    }

    @Override
    public synchronized void invokeMethod(String channel, String method, Object arguments) {
      sent.add(new Sent(channel, method, arguments));
    }

    /** Plays a Dart call: the channel's handler gets it, or the result hears notImplemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
      MethodChannel.MethodCallHandler handler;
      synchronized (this) {
        handler = handlers.get(channel);
      }
      if (handler == null) result.notImplemented();
      else handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** What the app sent to Dart since the last call, oldest first. */
    public synchronized List<Sent> takeSent() {
      List<Sent> out = new ArrayList<>(sent);
      sent.clear();
      return out;
    }
  }

  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
