package com.amap.location.type.location;

/**
 * Base of every location the library hands around. The type tells the kind of fix: 0 is a normal
 * fix, 14 and 15 are sub-locations.
 */
public class Location {

    protected int type;

    public Location(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
