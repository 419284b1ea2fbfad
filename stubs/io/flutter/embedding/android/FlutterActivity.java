// Stand-in for the Flutter embedding's FlutterActivity (the engine can't be had here): it makes
// an engine in onCreate, hands it to configureFlutterEngine, and on destroy hands it to
// cleanUpFlutterEngine before destroying it. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    cleanUpFlutterEngine(flutterEngine);
    flutterEngine.destroy();
    super.onDestroy();
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}
}
