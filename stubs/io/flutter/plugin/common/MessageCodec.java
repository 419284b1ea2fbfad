// Stand-in for the Flutter engine's MessageCodec: messages are not encoded in-process.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
