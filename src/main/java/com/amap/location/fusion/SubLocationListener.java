package com.amap.location.fusion;

/**
 * Registered with FusionProvider by the owner of sub-location (indoor) output.
 */
public interface SubLocationListener {
}
