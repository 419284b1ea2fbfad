package com.amap.location.support.bean.location;

/**
 * A fix of the network locator. locType says what it was computed from: 1 Wi-Fi, 2 cells only,
 * 0 unknown.
 */
public class AmapLocationNetwork extends AmapLocation {
    private final int locType;

    public AmapLocationNetwork(int locType) {
        super("network", 0, -999);
        this.locType = locType;
    }

    public int getLocType() {
        return locType;
    }
}
