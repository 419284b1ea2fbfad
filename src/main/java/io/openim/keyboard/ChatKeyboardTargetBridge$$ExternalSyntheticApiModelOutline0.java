/*
 * Declares an empty abstract class with no members in this package.
 */
package io.openim.keyboard;

public abstract class ChatKeyboardTargetBridge$$ExternalSyntheticApiModelOutline0 {}
