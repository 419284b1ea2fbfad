// Stand-in for the Flutter engine's StandardMethodCodec (the engine can't be had here).
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
}
