// Stand-in for the Flutter engine's platform view registry: factories by view type, and the
// engine's side of creating a view when Dart asks for one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();
  private int nextId;

  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  /** Dart's side: creates a view of a registered type, or null for an unknown type. */
  public PlatformView createView(Context context, String viewTypeId, Object args) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    return factory == null ? null : factory.create(context, nextId++, args);
  }

  /** The id the next created view gets. */
  public int nextViewId() {
    return nextId;
  }
}
