// Stand-in for the AMap search SDK's PoiSearchV2 (the place-search service, a remote service, can't
// be had here): it searches the few places it holds, by keyword in name or address or, for an
// empty keyword, by category code, within the bound, nearest first, and answers GCJ-02 points.
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.core.ServiceSettings;

import java.util.ArrayList;
import java.util.Locale;

public final class PoiSearchV2 {
    private static final PoiItemV2[] PLACES = {
        place("P0001", "Tiananmen Square", "Dongchang'an Street, Dongcheng, Beijing", "110000", 39.903179, 116.397755),
        place("P0002", "Quanjude Roast Duck Qianmen", "32 Qianmen Street, Dongcheng, Beijing", "050100", 39.898520, 116.398470),
        place("P0003", "Wangfujing Bookstore", "218 Wangfujing Street, Dongcheng, Beijing", "061205", 39.912720, 116.410340),
        place("P0004", "Beijing Railway Station", "13 Maojiawan Hutong, Dongcheng, Beijing", "150200", 39.902940, 116.427020),
        place("P0005", "The Bund", "Zhongshan East 1st Road, Huangpu, Shanghai", "110000", 31.240010, 121.490050),
        place("P0006", "Shanghai Railway Station", "303 Moling Road, Jing'an, Shanghai", "150200", 31.249470, 121.455520),
    };

    private final Query query;
    private SearchBound bound;

    public PoiSearchV2(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** Blocks like the service call it stands in for; needs the privacy consent first. */
    public PoiResultV2 searchPOI() throws AMapException {
        if (!ServiceSettings.consented()) throw new AMapException("privacy not agreed");
        // The query's city is never read, so matches are not limited to one city, as they would be
        // by AMap's service.
        String keyword = query.query == null ? "" : query.query.trim().toLowerCase(Locale.ROOT);
        ArrayList<PoiItemV2> found = new ArrayList<>();
        for (PoiItemV2 place : PLACES) {
            if (keyword.isEmpty() ? !inCategory(place.getTypeCode()) : !mentions(place, keyword)) continue;
            if (bound != null && distance(bound.center, place.getLatLonPoint()) > bound.radius) continue;
            found.add(place);
        }
        if (bound != null) {
            found.sort((a, b) -> Double.compare(
                    distance(bound.center, a.getLatLonPoint()), distance(bound.center, b.getLatLonPoint())));
        }
        int from = Math.min(found.size(), Math.max(0, query.pageNum - 1) * query.pageSize);
        int to = Math.min(found.size(), from + query.pageSize);
        return new PoiResultV2(new ArrayList<>(found.subList(from, to)));
    }

    private static boolean mentions(PoiItemV2 place, String keyword) {
        return place.getTitle().toLowerCase(Locale.ROOT).contains(keyword)
                || place.getSnippet().toLowerCase(Locale.ROOT).contains(keyword);
    }

    // A category code ending in zeros names its whole group: "050000" takes every "05xxxx".
    private boolean inCategory(String typeCode) {
        if (query.category == null) return false;
        for (String category : query.category.split("\\|")) {
            String prefix = category.replaceAll("0+$", "");
            if (!prefix.isEmpty() && typeCode.startsWith(prefix)) return true;
        }
        return false;
    }

    // Great-circle distance in metres.
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static PoiItemV2 place(String id, String name, String address, String type, double lat, double lng) {
        return new PoiItemV2(id, name, address, type, new LatLonPoint(lat, lng));
    }

    public static final class Query {
        final String query;
        final String category;
        final String city;
        int pageSize = 20;
        int pageNum = 1;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static final class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }
}
