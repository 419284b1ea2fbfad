// Stand-in for the Flutter engine's PlatformView (the engine can't be had here).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
