/*
 * Runs AMap POI searches on one background thread and keeps at most one search awaiting an answer.
 * Each search first cancels the previous one, then records the current revision as its token and
 * posts the outcome back to the main thread. The outcome is delivered only if the search is not
 * disposed, the revision is unchanged, and its result is still the pending one. Centers arrive in
 * GCJ-02 and hits are converted back to WGS-84.
 */
package io.openim.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResultV2;
import com.amap.api.services.poisearch.PoiSearchV2;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ChatLocationPlaceSearch {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean disposed;
    // Bumped on every cancel so that results of superseded searches are dropped.
    private volatile long revision;
    /**
     * Result of the latest unanswered search. It is cleared whenever a reply or cancellation is
     * delivered, so each caller is answered once.
     */
    private MethodChannel.Result pending;

    public ChatLocationPlaceSearch(Context context) { this.context = context; }

    public void search(String query, LatLng center, MethodChannel.Result result) {
        // Cancelling first answers the previous caller with "cancelled" and makes its token stale
        // before the new one is taken.
        cancel();
        if (disposed) {
            result.error("unavailable", "Map closed", null);
            return;
        }
        pending = result;
        // For example, if revision is 3 after the cancel, the token is 3. A later search or cancel
        // raises revision to 4, so this work is skipped or its reply dropped.
        long token = revision;
        worker.execute(() -> {
            if (disposed || token != revision) return;
            try {
                // The service's privacy consent flags are set on every search, before the query is
                // built.
                ServiceSettings.updatePrivacyShow(context, true, true);
                ServiceSettings.updatePrivacyAgree(context, true);
                // An empty query browses by the fixed category list with no keyword. A non-empty
                // query searches by keyword with no type filter.
                PoiSearchV2.Query poiQuery = new PoiSearchV2.Query(
                        query,
                        query.isEmpty()
                                ? "050000|060000|070000|080000|090000|100000|110000|"
                                + "120000|130000|140000|150000|160000|170000"
                                : "", "");
                poiQuery.setPageSize(20);
                poiQuery.setPageNum(1);
                PoiSearchV2 search = new PoiSearchV2(context, poiQuery);
                // The radius is 1000 m when browsing nearby and 50000 m for a keyword. Without a
                // center no bound is set.
                if (center != null) search.setBound(new PoiSearchV2.SearchBound(
                        new LatLonPoint(center.latitude, center.longitude),
                        query.isEmpty() ? 1000 : 50000));
                PoiResultV2 found = search.searchPOI();
                // A null result is routed to the catch below and reported as "searchUnavailable".
                if (found == null) throw new IllegalStateException("Search unavailable");
                List<Map<String, Object>> results = new ArrayList<>();
                if (found.getPois() != null) {
                    for (PoiItemV2 poi : found.getPois()) {
                        LatLonPoint point = poi.getLatLonPoint();
                        // Hits without a point, or with an invalid one, are skipped, so the list
                        // can hold fewer than 20 entries or none.
                        if (point == null) continue;
                        if (!ChatLocationCoordinates.isValid(
                                point.getLatitude(), point.getLongitude())) {
                            continue;
                        }
                        double[] wgs = ChatLocationCoordinates.gcj02ToWgs84(
                                point.getLatitude(), point.getLongitude());
                        Map<String, Object> item = new HashMap<>();
                        item.put("id", poi.getPoiId());
                        item.put("name", poi.getTitle());
                        item.put("address", poi.getSnippet());
                        item.put("latitude", wgs[0]);
                        item.put("longitude", wgs[1]);
                        results.add(item);
                    }
                }
                main.post(() -> {
                    if (disposed || token != revision || pending != result) return;
                    pending = null;
                    result.success(results);
                });
            } catch (Exception | LinkageError ignored) {
                main.post(() -> {
                    if (disposed || token != revision || pending != result) return;
                    pending = null;
                    result.error("searchUnavailable", "Place search unavailable", null);
                });
            }
        });
    }

    /**
     * Incrementing revision makes any in-flight work see a mismatch. Only then is the pending
     * caller answered.
     */
    public void cancel() {
        revision++;
        MethodChannel.Result current = pending;
        if (current != null) {
            current.error("cancelled", "Search cancelled", null);
            pending = null;
        }
    }
    /**
     * Setting disposed first stops queued work. cancel answers the pending caller, shutdownNow
     * interrupts a running search, and removing callbacks drops replies that were already posted.
     */
    public void dispose() { disposed = true; cancel(); worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
