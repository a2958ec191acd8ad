// Stand-in for the Flutter embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/** An activity that holds one engine: configured when created, cleaned up when destroyed. */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    if (flutterEngine != null) {
      cleanUpFlutterEngine(flutterEngine);
      flutterEngine = null;
    }
    super.onDestroy();
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
