/*
 * Declares an empty abstract class with no fields or methods.
 */
package io.openim.location;

public abstract /* synthetic */ class ChatLocationAddressBridge$$ExternalSyntheticApiModelOutline0 {
}
