package com.amap.location.support.app;

/**
 * Subscriber to app-state changes. getAction is the mask of actions wanted (1 = foreground or
 * background, 2 = scene); onChange gets the action code that changed.
 */
public interface MessageCenterListener {

    long getAction();

    void onChange(int action);
}
