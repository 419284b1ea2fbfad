package com.amap.location.type.location;

/**
 * A map-matching result: when it was made, how well the fix fits the road link, and the kind of
 * link (2 = tunnel).
 */
public class LocationMatch {

    private final long locationUtcTime;
    private final int linkScore;
    private final int linkType;

    public LocationMatch(long locationUtcTime, int linkScore, int linkType) {
        this.locationUtcTime = locationUtcTime;
        this.linkScore = linkScore;
        this.linkType = linkType;
    }

    public long getLocationUtcTime() {
        return locationUtcTime;
    }

    public int getLinkScore() {
        return linkScore;
    }

    public int getLinkType() {
        return linkType;
    }
}
