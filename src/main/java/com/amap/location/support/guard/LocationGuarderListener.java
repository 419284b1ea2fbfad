package com.amap.location.support.guard;

/**
 * Receives the guarder's status every 5 s, on the work looper.
 */
public interface LocationGuarderListener {
    void onStatusChanged(LocationGuarderStatus status);
}
