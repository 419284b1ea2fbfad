/*
 * Declares an empty abstract class that holds no state or behavior.
 */
package io.openim.calling;

public abstract class TelecomCallBridgeExternalSyntheticApiModelOutline0 {
}
