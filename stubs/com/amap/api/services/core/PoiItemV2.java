// Stand-in for the AMap search SDK's PoiItemV2 (the place-search service can't be had here): one
// place a search found.
package com.amap.api.services.core;

public final class PoiItemV2 {
    private final String poiId;
    private final String title;
    private final String snippet;
    private final String typeCode;
    private final LatLonPoint point;

    public PoiItemV2(String poiId, String title, String snippet, String typeCode, LatLonPoint point) {
        this.poiId = poiId;
        this.title = title;
        this.snippet = snippet;
        this.typeCode = typeCode;
        this.point = point;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    /** The place's street address. */
    public String getSnippet() {
        return snippet;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }
}
