// Stand-in for the Flutter engine's platform view registry: factories by view type, and the
// engine's side of creating a view when Dart asks for one.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();
  private int nextId;

  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  /**
   * Dart's side: creates a view of a registered type, or null for an unknown type. Like Flutter, it
   * puts the view into the activity's window, so what the view posts runs.
   */
  public PlatformView createView(Context context, String viewTypeId, Object args) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    if (factory == null) return null;
    PlatformView view = factory.create(context, nextId++, args);
    if (context instanceof Activity) {
      ((Activity) context).addContentView(view.getView(), new ViewGroup.LayoutParams(1, 1));
    }
    return view;
  }

  /** The id the next created view gets. */
  public int nextViewId() {
    return nextId;
  }
}
