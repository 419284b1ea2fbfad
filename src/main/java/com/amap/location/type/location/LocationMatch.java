package com.amap.location.type.location;

/**
 * A location matched to a road link: when, how well (score, 0 = none) and on what kind of link
 * (2 = tunnel).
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
