/*
 * Serves a Flutter method channel that turns a coordinate into a place name and first address line
 * using the platform Geocoder, and hands "search" and "cancelSearch" to ChatLocationPlaceSearch.
 * Each incoming call gets a wrapped result that ignores replies after dispose. A reverse lookup
 * uses the asynchronous geocoder callback on API 33 and later, or a blocking call on the worker
 * thread on older versions. Both paths end in finish, which posts to the main thread, while a
 * 14-second timer races them.
 */
package io.openim.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves "reverse" on the "openim/location-address" channel, returning the feature name and first
 * address line for a coordinate, and "search"/"cancelSearch" through its place search.
 */
public final class ChatLocationAddressBridge {
    private final MethodChannel channel;
    /**
     * A single thread runs the blocking geocoder calls on pre-33 devices, so concurrent reverse
     * requests queue one behind another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Replies and the timeout timer run on the main looper, where Flutter expects results to be
     * delivered.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ChatLocationPlaceSearch places;
    /**
     * Set by dispose and checked by the wrapped result and by finish, so no reply reaches Flutter
     * after teardown.
     */
    private boolean disposed;

    public ChatLocationAddressBridge(Context context, BinaryMessenger messenger) {
        Context app = context.getApplicationContext();
        places = new ChatLocationPlaceSearch(app);
        channel = new MethodChannel(messenger, "openim/location-address");
        channel.setMethodCallHandler((call, rawResult) -> {
            // Replies at most once: whichever of the lookup or the timeout comes first wins.
            AtomicBoolean delivered = new AtomicBoolean();
            // Every method checks disposed before the delivered flag, so after dispose even the
            // first reply is dropped.
            MethodChannel.Result result = new MethodChannel.Result() {
                @Override public void success(Object data) {
                    if (!disposed && delivered.compareAndSet(false, true)) rawResult.success(data);
                }
                @Override public void error(String code, String message, Object details) {
                    if (!disposed && delivered.compareAndSet(false, true)) rawResult.error(code, message, details);
                }
                @Override public void notImplemented() {
                    if (!disposed && delivered.compareAndSet(false, true)) rawResult.notImplemented();
                }
            };
            if ("search".equals(call.method)) {
                Number lat = call.argument("latitude");
                Number lng = call.argument("longitude");
                String query = call.argument("query");
                // Dart sends WGS-84; the search service measures in GCJ-02.
                double[] center = lat == null || lng == null ? null
                        : ChatLocationCoordinates.wgs84ToGcj02(lat.doubleValue(), lng.doubleValue());
                // When either coordinate is missing the search runs without a center. A null query
                // becomes "", which the place search treats as a nearby category browse.
                places.search(query == null ? "" : query,
                        center == null ? null : new LatLng(center[0], center[1]), result);
                return;
            }
            if ("cancelSearch".equals(call.method)) {
                places.cancel();
                // Any pending search receives its own "cancelled" error from places.cancel. This
                // call itself always succeeds with null.
                result.success(null);
                return;
            }
            if (!"reverse".equals(call.method)) {
                result.notImplemented();
                return;
            }
            Number latitude = call.argument("latitude");
            Number longitude = call.argument("longitude");
            if (latitude == null || longitude == null || !ChatLocationCoordinates.isValid(
                    latitude.doubleValue(), longitude.doubleValue())) {
                // Rejected before the timer is armed, so no timeout fires for an invalid request.
                result.error("invalid", "Invalid coordinate", null);
                return;
            }
            if (!Geocoder.isPresent()) {
                result.error("unavailable", "Address service unavailable", null);
                return;
            }
            // The timer is never removed. After a successful lookup it still fires, but the
            // delivered flag turns its error into a no-op.
            main.postDelayed(
                    () -> result.error("timeout", "Address lookup timed out", null),
                    14000L);
            String locale = call.argument("locale");
            // Accepts tags such as "zh_CN" by rewriting them to "zh-CN" for forLanguageTag. With
            // no locale argument the device default is used.
            Geocoder geocoder = new Geocoder(app,
                    locale == null ? Locale.getDefault() : Locale.forLanguageTag(
                            locale.replace('_', '-')));
            // API 33 and later use the listener overload. Older versions fall back to the blocking
            // call off the main thread. Both ask for at most one address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    geocoder.getFromLocation(latitude.doubleValue(), longitude.doubleValue(), 1,
                            new Geocoder.GeocodeListener() {
                        @Override public void onGeocode(List<Address> addresses) {
                            finish(result, addresses);
                        }
                        @Override public void onError(String error) {
                            // A geocoder error is reported the same way as an empty result.
                            finish(result, null);
                        }
                    });
                } catch (Exception e) {
                    finish(result, null);
                }
            } else worker.execute(() -> {
                try {
                    finish(result, geocoder.getFromLocation(
                            latitude.doubleValue(), longitude.doubleValue(), 1));
                } catch (Exception e) {
                    finish(result, null);
                }
            });
        });
    }

    private void finish(MethodChannel.Result result, List<Address> addresses) {
        main.post(() -> {
            if (disposed) return;
            if (addresses == null || addresses.isEmpty()) {
                result.error("unavailable", "Address not found", null);
                return;
            }
            Address address = addresses.get(0);
            String line = address.getMaxAddressLineIndex() >= 0
                    ? address.getAddressLine(0) : null;
            if (line == null || line.trim().isEmpty()) {
                result.error("unavailable", "Address not found", null);
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("name", address.getFeatureName() == null ? "" : address.getFeatureName());
            data.put("address", line);
            result.success(data);
        });
    }

    /**
     * Disposing places first lets a pending search still receive its "cancelled" error through the
     * wrapper. Only after that does disposed silence later replies. shutdownNow interrupts a
     * running blocking lookup.
     */
    public void dispose() {
        places.dispose();
        disposed = true;
        channel.setMethodCallHandler(null);
        worker.shutdownNow();
    }
}
