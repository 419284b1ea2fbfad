package com.amap.location.type.location;

/**
 * A position result of some kind. 14 and 15 are the sub-location kinds.
 */
public class Location {
    private final int type;

    public Location(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
