// Stand-in for the Flutter engine's MethodCodec: calls are not encoded in-process.
package io.flutter.plugin.common;

public interface MethodCodec {}
