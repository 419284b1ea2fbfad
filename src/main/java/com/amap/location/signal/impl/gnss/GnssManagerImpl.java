/*
 * Bridges the platform LocationManager to the library's GNSS listener interfaces. It registers its
 * own platform callbacks and, when they fire, converts platform objects (Location, GnssStatus,
 * GnssMeasurement, GnssClock, GnssNavigationMessage, NMEA text) into the library's bean types. It
 * then forwards them to the single library listener stored for that stream. Each register or
 * request method checks location permission, saves the caller's listener in a field, then
 * registers the matching platform callback built once in the constructor; remove and unregister
 * methods detach that same callback object. Cloud settings read at construction control time
 * alignment, scene-based fix reporting and extras-key capture during location conversion.
 */
package com.amap.location.signal.impl.gnss;

import static com.amap.location.signal.impl.util.ThreadUtils.getAndroidLooper;
import static com.amap.location.signal.impl.util.ThreadUtils.orMainLooper;

import android.Manifest;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementRequest;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.amap.location.signal.impl.manu.GenericLocator;
import com.amap.location.signal.impl.manu.HuaweiLocator;
import com.amap.location.signal.impl.manu.VivoLocator;
import com.amap.location.signal.impl.manu.XiaomiDimLocator;
import com.amap.location.signal.impl.util.MockLocationUtils;
import com.amap.location.signal.impl.util.PermissionUtils;
import com.amap.location.signal.impl.util.SystemServices;
import com.amap.location.signal.impl.util.ThreadUtils;
import com.amap.location.support.AmapContext;
import com.amap.location.support.app.MessageCenter;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapGnssNavigation;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.cloud.AmapCloudManager;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.icecream.IcecreamHostUtils;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.gnss.AmapGnssMeasurementListener;
import com.amap.location.support.signal.gnss.AmapGnssNavigationListener;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.gnss.AmapNmeaListener;
import com.amap.location.support.signal.gnss.AmapSatelliteStatusListener;
import com.amap.location.support.signal.gnss.IGnssManager;
import com.amap.location.support.uptunnel.UpTunnel;
import com.amap.location.support.util.ManuUtil;
import com.amap.location.support.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Holds exactly one library listener per stream, so a later register or request call for a stream
 * replaces the listener stored by an earlier one.
 */
public class GnssManagerImpl implements IGnssManager {

    /**
     * Platform-side callbacks, each created once in the constructor and handed to LocationManager;
     * the unregister methods pass these same field values, so they must stay the objects that were
     * registered.
     */
    public GnssStatus.Callback gnssStatusCallback;
    public GnssMeasurementsEvent.Callback measurementsCallback;
    public GnssNavigationMessage.Callback navigationCallback;
    public OnNmeaMessageListener nmeaMessageListener;

    /**
     * Library listeners that receive converted data; each is written by its register or request
     * method and read at delivery time, so events arriving while a field is null are dropped.
     */
    public AmapLocationListener gnssListener;
    public AmapLocationListener passiveListener;
    public AmapSatelliteStatusListener satelliteListener;
    public AmapNmeaListener nmeaListener;
    public AmapGnssMeasurementListener measurementListener;
    public AmapGnssNavigationListener navigationListener;

    /**
     * Platform listeners for the GPS and passive providers; both accept only fixes whose provider
     * is GPS before converting them.
     */
    public LocationListener gpsLocationListener;
    public LocationListener passiveLocationListener;
    /**
     * True after registerGnssMeasurementsCallback takes a registration path and false after
     * unregisterGnssMeasurementsCallback; resetGnssRequest reads it to decide whether to register
     * measurements again.
     */
    public boolean measurementRequested;

    /**
     * Shared delivery handler for NMEA, measurement (non full-tracking) and navigation callbacks,
     * and the thread on which the vendor locator initialisation is posted.
     */
    public Handler handler;
    /**
     * Returned by isOnGnssRequest; set true only after the GPS requestLocationUpdates call returns
     * without throwing, and false only after removeGnssUpdates completes without an exception.
     */
    public boolean gnssRequested = false;
    /**
     * Cloud value in seconds compared with the gap between current elapsed realtime and a fix's
     * elapsed realtime in convertLocation; 0 or any negative value other than -1 disables
     * alignment, while -1 makes the condition true for every fix.
     */
    public long timeAlignThreshold;
    /**
     * Cloud pattern of '#'-delimited scene ids; when non-empty, matching GPS fixes are reported as
     * events and the throttled log branch is skipped entirely, even for scenes that do not match.
     */
    public String sysRecScene;

    /**
     * Controls whether convertLocation records the extras bundle key names; the cloud key
     * locExtras enables it only when its value is 1.
     */
    public boolean extrasEnabled = true;

    /**
     * Builds every listener and callback, creates the shared handler, posts at most one vendor
     * locator initialisation, and reads cloud settings last, so all callback fields are non-null
     * once construction ends.
     */
    public GnssManagerImpl() {
        gpsLocationListener = new LocationListener() {

            // Elapsed-realtime milliseconds of the last throttled log line; starting at 0 means
            // the first fix is logged as soon as elapsed realtime reaches 10 s.
            private long lastLogTime = 0;
            // Reused for every fix and cleared with setLength(0) before each report, so one
            // builder serves all reports from this listener.
            private StringBuilder reportBuilder = new StringBuilder();

            @Override
            public void onLocationChanged(Location location) {
                // Null locations and non-GPS providers are ignored completely, including the
                // counters and events below.
                if (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    // The counter id depends on whether the code runs in the main process; a
                    // second, process-dependent counter is bumped only while drive navigation is
                    // active.
                    UpTunnel.addCount(MessageCenter.isMainProcess() ? 102211 : 102206);

                    if (MessageCenter.onDriveNavi()) {
                        UpTunnel.addCount(MessageCenter.isMainProcess() ? 102311 : 102306);
                    }

                    AmapLocation amapLocation = null;
                    // Conversion happens only when a GNSS listener is attached; otherwise
                    // amapLocation stays null and the scene report below omits its last three
                    // fields.
                    if (gnssListener != null) {
                        amapLocation = convertLocation(location);
                        gnssListener.onLocationChanged(amapLocation);
                        // The same converted fix object is given to the listener first and then to
                        // sendSignal with id 1, so any change the listener makes to it is visible
                        // in what is sent.
                        IcecreamHostUtils.sendSignal(1L, amapLocation);
                    }

                    if (!TextUtils.isEmpty(sysRecScene)) {
                        // A pattern of exactly "#" matches every scene; otherwise the current
                        // scene must appear wrapped in '#', e.g. pattern "#3#7#" matches scene 7
                        // but not scene 37, because "#37#" is not a substring.
                        if (sysRecScene.equals("#") || sysRecScene.contains("#" + MessageCenter.getScene() + "#")) {
                            reportBuilder.setLength(0);
                            // Fields are '#'-separated: elapsed realtime, wall clock, fix time,
                            // then longitude and latitude scaled by 1E6 and truncated to int
                            // (116.3971285 becomes 116397128), followed by accuracy, speed and
                            // bearing.
                            reportBuilder.append(SystemClock.elapsedRealtime()).append("#");
                            reportBuilder.append(System.currentTimeMillis()).append("#");
                            reportBuilder.append(location.getTime()).append("#");
                            reportBuilder.append((int) (location.getLongitude() * 1E6)).append("#");
                            reportBuilder.append((int) (location.getLatitude() * 1E6)).append("#");
                            reportBuilder.append(location.getAccuracy()).append("#");
                            reportBuilder.append(location.getSpeed()).append("#");
                            reportBuilder.append(location.getBearing()).append("#");
                            // Type, subtype and the satelliteCount attribute come from the
                            // converted fix, so they appear only when a GNSS listener caused a
                            // conversion.
                            if (amapLocation != null) {
                                reportBuilder.append(amapLocation.getType()).append("#");
                                reportBuilder.append(amapLocation.getSubType()).append("#");
                                reportBuilder.append(amapLocation.getOptAttr("satelliteCount")).append("#");
                            }
                            UpTunnel.reportEvent(110169, reportBuilder.toString().getBytes());
                        }

                    } else if (SystemClock.elapsedRealtime() - lastLogTime >= 10 * 1000) {
                        // Reached only when no scene pattern is configured; at most one fix per 10
                        // s is logged, by comparing elapsed realtime with lastLogTime.
                        ALLog.i("sysgnssprd",
                                "rec gps:" + location.getLatitude() + "," + location.getLongitude() + ","
                                        + location.getTime());
                        lastLogTime = SystemClock.elapsedRealtime();
                    }

                    // Sent for every accepted GPS fix, whether or not a listener is attached or a
                    // scene matched.
                    UpTunnel.reportEvent(110122, null, 20 * 1000);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (gnssListener != null) {
                    gnssListener.onProviderDisabled(provider);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (gnssListener != null) {
                    gnssListener.onProviderEnabled(provider);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only provider and status are forwarded; the platform extras bundle is dropped
                // because the library listener's onStatusChanged takes no bundle.
                if (gnssListener != null) {
                    gnssListener.onStatusChanged(provider, status);
                }
            }
        };

        passiveLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // The passive provider can deliver fixes from any provider, so the GPS check keeps
                // only satellite fixes; unlike the GPS listener, no counters, events or logs are
                // produced here.
                if (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())
                        && passiveListener != null) {
                    AmapLocation amapLocation = convertLocation(location);
                    if (amapLocation != null) {
                        passiveListener.onLocationChanged(amapLocation);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (passiveListener != null) {
                    passiveListener.onProviderDisabled(provider);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (passiveListener != null) {
                    passiveListener.onProviderEnabled(provider);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (passiveListener != null) {
                    passiveListener.onStatusChanged(provider, status);
                }
            }
        };

        // The work looper is mapped through getAndroidLooper and orMainLooper to a platform looper
        // for this handler; registerSatelliteStatusCallback builds its own handler the same way
        // rather than reusing this one.
        handler = new Handler(
                orMainLooper(getAndroidLooper(AmapContext.getWorkLooper())));

        // Checks run in order and only the first matching branch posts its initialisation; the
        // generic locator is applied only when no vendor-specific locator matches. Posting runs
        // the work on the handler's thread after the constructor returns.
        if (ManuUtil.isXiamo() && XiaomiDimLocator.isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    XiaomiDimLocator.init();
                }
            });
        } else if (ManuUtil.isVivo() && VivoLocator.isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VivoLocator.init();
                }
            });
        } else if (ManuUtil.isHuawei() && HuaweiLocator.isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HuaweiLocator.init();
                }
            });
        } else if (GenericLocator.isSupported() && GenericLocator.isEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GenericLocator.apply();
                }
            });
        }

        // Status events go through helper methods that check satelliteListener at delivery time,
        // so registration may happen after these callbacks are built.
        gnssStatusCallback = new GnssStatus.Callback() {

            @Override
            public void onFirstFix(int ttffMillis) {
                notifyFirstFix(ttffMillis);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                handleSatelliteStatus(status);
            }

            @Override
            public void onStarted() {
                notifySatelliteStarted();
            }

            @Override
            public void onStopped() {
                notifySatelliteStopped();
            }
        };

        nmeaMessageListener = new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(String message, long timestamp) {
                // Arguments are passed timestamp first, the order notifyNmeaReceived and the
                // library listener use.
                notifyNmeaReceived(timestamp, message);
            }
        };

        measurementsCallback = new GnssMeasurementsEvent.Callback() {

            @Override
            public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
                // A null event is ignored; measurements and clock are converted only when a
                // listener is attached, and the same converted objects go first to the listener
                // and then to sendSignal with id 8.
                if (event == null) {
                    return;
                }
                if (measurementListener != null) {
                    List<AmapGnssMeasurement> measurements = convertMeasurements(event.getMeasurements());
                    AmapGnssClock clock = convertClock(event.getClock());
                    measurementListener.onGnssMeasurementsReceived(measurements, clock);
                    IcecreamHostUtils.sendSignal(8L, clock, measurements);
                }
            }

            @Override
            public void onStatusChanged(int status) {
                if (measurementListener != null) {
                    measurementListener.onStatusChanged(status);
                }
            }
        };

        navigationCallback = new GnssNavigationMessage.Callback() {

            @Override
            public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
                if (event == null) {
                    return;
                }
                if (navigationListener != null) {
                    // convertNavigation always returns a bean, possibly empty, so the listener
                    // never receives null from this path.
                    AmapGnssNavigation amapGnssNavigation = convertNavigation(event);
                    navigationListener.onGnssNavigationMessageReceived(amapGnssNavigation);
                }
            }

            @Override
            public void onStatusChanged(int status) {
                if (navigationListener != null) {
                    navigationListener.onStatusChanged(status);
                }
            }
        };
        // The fallbacks are the field's current value (0 unless already set) for timeAlign, an
        // empty string for sysrecscene, and 1 for locExtras, so extras capture stays on unless the
        // cloud supplies another value.
        timeAlignThreshold = AmapCloudManager.getInstance().getCloud("timeAlign", timeAlignThreshold);
        sysRecScene = AmapCloudManager.getInstance().getCloud("sysrecscene", "");
        extrasEnabled = AmapCloudManager.getInstance().getCloud("locExtras", 1) == 1;
    }

    /**
     * Requires fine location; without it the stored listener is left unchanged and false is
     * returned. The listener is stored before the platform call, so it stays set even if that call
     * throws and false is returned. callbackLooper is not used; delivery goes through the shared
     * handler.
     */
    @Override
    public boolean addNmeaListener(AmapNmeaListener listener, AmapLooper callbackLooper) {
        boolean isOn = false;

        if (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ALLog.w("sysgnssprd", "addNmeaListener: no loc permission");
            return isOn;
        }
        nmeaListener = listener;
        if (nmeaMessageListener != null) {
            try {
                // Returns the platform's own result; an exception is logged and leaves isOn false.
                isOn = SystemServices.getLocationManager().addNmeaListener(nmeaMessageListener, handler);
            } catch (Exception e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
        return isOn;
    }

    @Override
    public List<AmapSatellite> getAmapSatellites() {
        return null;
    }

    /**
     * Any exception from the location service is treated as the GPS provider being disabled.
     */
    @Override
    public boolean isGnssEnable() {
        try {
            return SystemServices.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            ALLog.d(e);
        }
        return false;
    }

    @Override
    public boolean isOnGnssRequest() {
        return gnssRequested;
    }

    /**
     * Repeats the constructor's vendor locator selection, posting the chosen initialisation to the
     * handler on every call.
     */
    @Override
    public void onListenChanged() {

        if (ManuUtil.isXiamo() && XiaomiDimLocator.isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    XiaomiDimLocator.init();
                }
            });
        } else if (ManuUtil.isVivo() && VivoLocator.isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VivoLocator.init();
                }
            });
        } else if (ManuUtil.isHuawei() && HuaweiLocator.isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HuaweiLocator.init();
                }
            });
        } else if (GenericLocator.isSupported() && GenericLocator.isEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GenericLocator.apply();
                }
            });
        }
    }

    /**
     * Requires fine location and an SDK above N; on N or below the listener is still stored but
     * false is returned. The return value is the platform's registration result, false when it
     * throws.
     */
    @Override
    public boolean registerGnssMeasurementsCallback(AmapGnssMeasurementListener listener,
                                                    AmapLooper callbackLooper) {
        boolean isOn = false;
        if (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ALLog.w("sysgnssprd", "registerGnssMeasurementsCallback: no loc permission");
            return isOn;
        }
        measurementListener = listener;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && measurementsCallback != null) {
            try {
                // On S and later, with the cloud flag gnss_full_tracking set, registers a
                // full-tracking request delivered on ThreadUtils' executor; otherwise it registers
                // on the shared handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && AmapCloudManager.getInstance().getCloud("gnss_full_tracking", false)) {
                    GnssMeasurementRequest.Builder builder = new GnssMeasurementRequest.Builder().setFullTracking(true);
                    isOn = SystemServices.getLocationManager()
                            .registerGnssMeasurementsCallback(builder.build(), ThreadUtils.getExecutor(),
                                    measurementsCallback);
                    measurementRequested = true;
                    ALLog.i("sysgnssprd", "request rgm full");
                } else {
                    measurementRequested = true;
                    isOn = SystemServices.getLocationManager()
                            .registerGnssMeasurementsCallback(measurementsCallback, handler);
                    ALLog.i("sysgnssprd", "request rgm");
                }
            } catch (Exception e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
        return isOn;
    }

    /**
     * Same permission and SDK gate as measurements; messages arrive on the shared handler and
     * callbackLooper is not used.
     */
    @Override
    public boolean registerGnssNavigationMessageCallback(AmapGnssNavigationListener listener, AmapLooper callbackLooper) {
        boolean isOn = false;
        if (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ALLog.w("sysgnssprd", "registerGnssNavigationMessageCallback: no loc permission");
            return isOn;
        }
        navigationListener = listener;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && navigationCallback != null) {
            try {
                isOn = SystemServices.getLocationManager().registerGnssNavigationMessageCallback(
                        navigationCallback, handler);
            } catch (Exception e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
        return isOn;
    }

    /**
     * Requires fine location; the listener is stored before registering, and a failed or throwing
     * platform call returns false.
     */
    @Override
    public boolean registerSatelliteStatusCallback(AmapSatelliteStatusListener listener, AmapLooper callbackLooper) {
        boolean isOn = false;
        if (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ALLog.w("sysgnssprd", "registerSatelliteStatusCallback: no loc permission");
            return isOn;
        }
        satelliteListener = listener;
        try {
            if (gnssStatusCallback != null) {
                // A fresh Handler on the work looper is created for each call instead of reusing
                // the handler field.
                isOn = SystemServices.getLocationManager().registerGnssStatusCallback(gnssStatusCallback,
                        new Handler(orMainLooper(getAndroidLooper(AmapContext.getWorkLooper()))));
            }
        } catch (Exception e) {
            ALLog.w("sysgnssprd", "", e);
        }
        return isOn;
    }

    /**
     * Detaches the platform NMEA listener regardless of the argument and always returns true; the
     * nmeaListener field keeps its value.
     */
    @Override
    public boolean removeNmeaListener(AmapNmeaListener listener) {
        if (nmeaMessageListener != null) {
            try {
                SystemServices.getLocationManager().removeNmeaListener(nmeaMessageListener);
            } catch (Exception e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
        return true;
    }

    /**
     * Removes the GPS listener, then reports the argument's interval and distance; any exception
     * in these steps, including a null argument, returns false and leaves gnssRequested unchanged.
     */
    @Override
    public boolean removeGnssUpdates(AmapLocationListener listener) {
        try {
            SystemServices.getLocationManager().removeUpdates(gpsLocationListener);
            UpTunnel.reportEvent(110143, ("system gps remove:" + listener.getMinTime() + ","
                    + listener.getMinDistance()).getBytes());
            gnssRequested = false;
            return true;
        } catch (Exception e) {
            ALLog.w("sysgnssprd", "system gps remove error", e);
            return false;
        }
    }

    /**
     * Removal is reported as "2" under the same event id that requestPassiveUpdates uses with "1".
     */
    @Override
    public boolean removePassiveUpdates(AmapLocationListener listener) {
        try {
            SystemServices.getLocationManager().removeUpdates(passiveLocationListener);
            UpTunnel.reportEvent(110144, "2".getBytes());
            return true;
        } catch (Exception e) {
            ALLog.w("sysgnssprd", "", e);
            return false;
        }
    }

    /**
     * Accepts either fine or coarse permission, unlike the callback registrations, which need
     * fine. Interval and distance come from the listener, the distance cast to float; fixes are
     * delivered on the caller's looper as mapped by getAndroidLooper and orMainLooper.
     */
    @Override
    public boolean requestGnssUpdates(AmapLocationListener listener, AmapLooper callbackLooper) {
        if ((!PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            ALLog.w("sysgnssprd", "requestGnssUpdates: no loc permission");
            return false;
        }

        gnssListener = listener;
        try {
            // The listener field is set before this call, so it stays set even when the request
            // throws and false is returned.
            SystemServices.getLocationManager()
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, listener.getMinTime(),
                            (float) listener.getMinDistance(), gpsLocationListener,
                            orMainLooper(getAndroidLooper(callbackLooper)));
            UpTunnel.reportEvent(110143, ("system gps request:" + listener.getMinTime() + ","
                    + listener.getMinDistance()).getBytes());
            // Set only after the platform call and the report succeed, so an exception leaves the
            // previous state.
            gnssRequested = true;
            return true;
        } catch (Exception e) {
            ALLog.w("sysgnssprd", "system gps request error", e);
            return false;
        }
    }

    @Override
    public boolean requestPassiveUpdates(AmapLocationListener listener, AmapLooper callbackLooper) {
        if ((!PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            ALLog.w("sysgnssprd", "requestPassiveUpdates: no loc permission");
            return false;
        }
        passiveListener = listener;
        try {
            SystemServices.getLocationManager().requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, listener.getMinTime(), (float) listener.getMinDistance(),
                    passiveLocationListener, orMainLooper(getAndroidLooper(callbackLooper)));
            UpTunnel.reportEvent(110144, "1".getBytes());
            return true;
        } catch (Exception e) {
            ALLog.w("sysgnssprd", "", e);
            return false;
        }
    }

    /**
     * Tears down the GPS request and the measurement registration, then re-creates them. Neither
     * removal clears gnssListener or measurementListener, which is what lets those fields be
     * reused below; the GPS request is not re-issued when no GNSS listener was ever set.
     */
    @Override
    public void resetGnssRequest() {
        removeGnssUpdates(gnssListener);
        // remember the measurement state before unregistering clears it
        boolean wasMeasurementRequested = measurementRequested;
        unregisterGnssMeasurementsCallback(measurementListener);
        AmapLocationListener listener = gnssListener;
        if (listener != null) {
            // Re-requests on the work looper, whichever looper the original request used.
            requestGnssUpdates(listener, AmapContext.getWorkLooper());
        }
        if (wasMeasurementRequested) {
            AmapGnssMeasurementListener measurementsListener = measurementListener;
            if (measurementsListener != null) {
                registerGnssMeasurementsCallback(measurementsListener, AmapContext.getWorkLooper());
            }
        }
    }

    /**
     * Clears measurementRequested first, even on N or below where no platform call is made; always
     * returns true, and platform exceptions are only logged.
     */
    @Override
    public boolean unregisterGnssMeasurementsCallback(AmapGnssMeasurementListener listener) {
        measurementRequested = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && measurementsCallback != null) {
            try {
                SystemServices.getLocationManager().unregisterGnssMeasurementsCallback(measurementsCallback);
                ALLog.i("sysgnssprd", "remove rgm");
            } catch (Exception e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
        return true;
    }

    /**
     * Always returns true; the platform call is skipped on N or below and its exceptions are only
     * logged.
     */
    @Override
    public boolean unregisterGnssNavigationMessageCallback(AmapGnssNavigationListener listener) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && navigationCallback != null) {
            try {
                SystemServices.getLocationManager().unregisterGnssNavigationMessageCallback(navigationCallback);
            } catch (Exception e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
        return true;
    }

    /**
     * Always returns true; exceptions from the platform are only logged.
     */
    @Override
    public boolean unregisterSatelliteStatusCallback(AmapSatelliteStatusListener listener) {
        try {
            if (gnssStatusCallback != null) {
                SystemServices.getLocationManager().unregisterGnssStatusCallback(gnssStatusCallback);
            }
        } catch (Exception e) {
            ALLog.w("sysgnssprd", "", e);
        }
        return true;
    }

    /**
     * Copies position, times, accuracy and motion into a new bean inside one try block, so an
     * exception partway through returns a partly filled bean; the method never returns null.
     */
    public final AmapLocation convertLocation(Location location) {
        // Provider is set to GPS regardless of the fix; both listeners in this class pass only
        // GPS-provider fixes.
        AmapLocation amapLocation = new AmapLocation(LocationManager.GPS_PROVIDER, 0, -999);
        try {
            amapLocation.setLatitude(location.getLatitude());
            amapLocation.setLongitude(location.getLongitude());
            amapLocation.setLocationUtcTime(location.getTime());
            amapLocation.setLocationTickTime(location.getElapsedRealtimeNanos());

            // Gap in seconds: fix nanos are divided by 1,000,000 to milliseconds, and the absolute
            // difference is divided by 1000 with truncation. Threshold 5, now 100000 ms, fix 90000
            // ms: gap 10 s, so the tick time becomes 100000 * 1,000,000 ns; a 4999 ms gap
            // truncates to 4 and keeps the fix's own time.
            long time = AmapContext.getPlatformStatus().getElapsedRealtime();
            if ((timeAlignThreshold > 0 || timeAlignThreshold == -1)
                    && Math.abs(time - location.getElapsedRealtimeNanos() / 1000000) / 1000 >= timeAlignThreshold) {
                amapLocation.setLocationTickTime(time * 1000000L);
            }

            // Stores the conversion time in the same elapsed-realtime units as the alignment check
            // above.
            amapLocation.putOptAttr("gnss_first_rec_time", time);
            amapLocation.setAltitude(location.getAltitude());
            // Vendor hooks may overwrite the platform accuracy afterwards; one reads a stored
            // value, the other derives it from the fix's extras.
            amapLocation.setAccuracy(location.getAccuracy());
            // 手动更新精度
            if (ManuUtil.isXiamo() && XiaomiDimLocator.needsAccuracyFix()) {
                amapLocation.setAccuracy(XiaomiDimLocator.getAccuracy());
            }

            if (ManuUtil.isVivo() && VivoLocator.needsAccuracyFix()) {
                amapLocation.setAccuracy(VivoLocator.accuracyFromExtras(location.getExtras()));
            }

            amapLocation.setBearing(location.getBearing());
            amapLocation.setSpeed(location.getSpeed());

            // These accuracy getters exist from API 26; on older releases the bean keeps its
            // defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                amapLocation.setBearingAccuracyDegrees(location.getBearingAccuracyDegrees());
                amapLocation.setSpeedAccuracyMetersPerSecond(location.getSpeedAccuracyMetersPerSecond());
                amapLocation.setVerticalAccuracyMeters(location.getVerticalAccuracyMeters());
            }

            // Without an extras bundle, the satelliteCount, subtype and extrasKeys values are not
            // set.
            Bundle bundle = location.getExtras();
            if (null != bundle) {

                try {
                    // Taken from the 'satellites' extra, 0 when absent, and narrowed to a byte, so
                    // 200 would be stored as -56.
                    amapLocation.putOptAttr("satelliteCount", (byte) bundle.getInt("satellites", 0));

                    // On two vendor families the 'SourceType' extra picks a subtype: exactly 128
                    // gives 768; otherwise bit 1 set with bit 0 clear gives 770. E.g. 2 or 6 give
                    // 770, while 3 or a missing key (-1, all bits set) leave the subtype
                    // unchanged.
                    if (ManuUtil.isHuawei() || ManuUtil.isHonor()) {
                        int sourceType = bundle.getInt("SourceType", -1);
                        if (sourceType == 128) {
                            amapLocation.setSubType(768);
                        } else if ((sourceType & 0x02) == 0x02 && (sourceType & 0x01) != 0x01) {
                            amapLocation.setSubType(770);
                        }
                    }

                    if (extrasEnabled) {
                        // Records only key names, each as "oe_<key>#", e.g. keys satellites and
                        // SourceType give "oe_satellites#oe_SourceType#" in the bundle's iteration
                        // order; the result is cut to its first 1000 characters and skipped when
                        // the bundle has no keys.
                        StringBuilder builder = new StringBuilder();
                        Set<String> keysSet = bundle.keySet();
                        for (String key : keysSet) {
                            builder.append("oe_").append(key).append("#");
                        }

                        String locExtras = builder.toString();
                        if (!TextUtils.isEmpty(locExtras)) {
                            amapLocation.putOptAttr("extrasKeys",
                                    locExtras.length() > 1000 ? locExtras.substring(0, 1000) : locExtras);
                        }
                    }
                } catch (Exception e) {
                    ALLog.w("sysgnssprd", "", e);
                }
            }

            // Diagnosis type is 1 when MockLocationUtils reports the fix as mock, else 0; a
            // failure earlier in the try block skips this step.
            amapLocation.setDiagnosisType(MockLocationUtils.isMockLocation(location) ? 1 : 0);
        } catch (Throwable e) {
            ALLog.w("sysgnssprd", "", e);
        }
        return amapLocation;
    }

    @Override
    public Object[] getAmapMeasurements() {
        return null;
    }

    @Override
    public int getCn0Count(int cn0Threshold, int timeoutMs) {
        return 0;
    }

    /**
     * Each notify helper reads satelliteListener at call time, so status events arriving while it
     * is null are dropped.
     */
    private void notifySatelliteStarted() {
        if (satelliteListener != null) {
            satelliteListener.onStarted();
        }
    }

    private void notifySatelliteStopped() {
        if (satelliteListener != null) {
            satelliteListener.onStopped();
        }
    }

    public final void notifyFirstFix(int timeToFix) {
        if (satelliteListener != null) {
            satelliteListener.onFirstFix(timeToFix);
        }
    }

    /**
     * The count passed in is the number of satellites used in the fix, as computed by
     * handleSatelliteStatus, not the number visible; the same values then go to sendSignal with id
     * 16.
     */
    public final void notifySatelliteChanged(int satelliteCount, float averageCn0,
                                             List<AmapSatellite> satellites) {
        if (satelliteListener != null) {
            satelliteListener.onSatelliteChanged(satelliteCount, averageCn0, satellites);
            IcecreamHostUtils.sendSignal(16L, satelliteCount, averageCn0, satellites);

        }
    }

    /**
     * Builds one bean per satellite, counts satellites used in the fix, and averages C/N0 over
     * satellites with a positive value. Example: values 30, 40 and 0 give cn0Count 2 and average
     * 35; when none is positive the sum 0 is passed.
     */
    public final void handleSatelliteStatus(GnssStatus status) {
        if (status != null) {
            try {
                int satelliteCount = status.getSatelliteCount();
                // An empty status returns without notifying the listener; exceptions during the
                // loop are logged and no notification is sent.
                if (satelliteCount == 0) {
                    return;
                }

                List<AmapSatellite> satellites = new ArrayList<AmapSatellite>();
                int usedSatellites = 0;
                int cn0Count = 0;
                float cn0Mean = 0;
                for (int i = 0; i < satelliteCount; i++) {
                    boolean hasCarrierFrequencyHz = false;
                    float carrierFrequencyHz = 0;
                    // Carrier frequency getters need API 26; below it each satellite bean gets
                    // false and 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        hasCarrierFrequencyHz = status.hasCarrierFrequencyHz(i);
                        carrierFrequencyHz = status.getCarrierFrequencyHz(i);
                    }
                    satellites.add(new AmapSatellite(status.getConstellationType(i),
                            status.getSvid(i), status.getCn0DbHz(i), status.usedInFix(i),
                            status.getElevationDegrees(i), status.getAzimuthDegrees(i),
                            status.hasEphemerisData(i), status.hasAlmanacData(i),
                            hasCarrierFrequencyHz, carrierFrequencyHz));

                    if (status.usedInFix(i)) {
                        usedSatellites++;
                    }

                    if (status.getCn0DbHz(i) > 0) {
                        cn0Count++;
                        cn0Mean += status.getCn0DbHz(i);
                    }
                }

                notifySatelliteChanged(usedSatellites, cn0Count == 0 ? cn0Mean : cn0Mean / cn0Count, satellites);
            } catch (Exception e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
    }

    public final void notifyNmeaReceived(long timestamp, String nmea) {
        if (nmeaListener != null) {
            nmeaListener.onNmeaReceived(timestamp, nmea);
        }
    }

    /**
     * Returns a new list with one bean per measurement, empty for null input; an exception stops
     * the loop and returns the beans added before it. Optional values guarded by has-methods set a
     * distinct flag bit on the bean that marks the value as present before it is copied.
     */
    public final List<AmapGnssMeasurement> convertMeasurements(Collection<GnssMeasurement> measurements) {
        List<AmapGnssMeasurement> measurementList = new ArrayList<AmapGnssMeasurement>();
        try {
            if (measurements != null) {
                for (GnssMeasurement gnssMeasurement : measurements) {
                    AmapGnssMeasurement amapGnssMeasurement = new AmapGnssMeasurement();
                    amapGnssMeasurement.describeContents = gnssMeasurement.describeContents();
                    // Values equal to Double.MIN_VALUE are not copied, so the bean keeps its
                    // default for that field.
                    if (gnssMeasurement.getAccumulatedDeltaRangeMeters() != Double.MIN_VALUE) {
                        amapGnssMeasurement.accumulatedDeltaRangeMeters = gnssMeasurement.getAccumulatedDeltaRangeMeters();
                    }
                    amapGnssMeasurement.accumulatedDeltaRangeState = gnssMeasurement.getAccumulatedDeltaRangeState();
                    if (gnssMeasurement.getAccumulatedDeltaRangeUncertaintyMeters() != Double.MIN_VALUE) {
                        amapGnssMeasurement.accumulatedDeltaRangeUncertaintyMeters = gnssMeasurement.getAccumulatedDeltaRangeUncertaintyMeters();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (gnssMeasurement.hasAutomaticGainControlLevelDb() && !Double
                                .isNaN(gnssMeasurement.getAutomaticGainControlLevelDb())) {
                            // AGC level needs API 26 and is copied only when present and not NaN.
                            amapGnssMeasurement.setFlag(8192);
                            amapGnssMeasurement.automaticGainControlLevelDb = gnssMeasurement
                                    .getAutomaticGainControlLevelDb();
                        }
                    }

                    if (gnssMeasurement.hasCarrierFrequencyHz() && !Float
                            .isNaN(gnssMeasurement.getCarrierFrequencyHz())) {
                        amapGnssMeasurement.setFlag(512);
                        amapGnssMeasurement.carrierFrequencyHz = gnssMeasurement.getCarrierFrequencyHz();
                    }

                    if (gnssMeasurement.hasCarrierCycles() && gnssMeasurement.getCarrierCycles() != Long.MIN_VALUE) {
                        amapGnssMeasurement.setFlag(1024);
                        amapGnssMeasurement.carrierCycles = gnssMeasurement.getCarrierCycles();
                    }

                    if (gnssMeasurement.hasCarrierPhase() && !Double.isNaN(gnssMeasurement.getCarrierPhase())) {
                        amapGnssMeasurement.setFlag(2048);
                        amapGnssMeasurement.carrierPhase = gnssMeasurement.getCarrierPhase();
                    }

                    if (gnssMeasurement.hasCarrierPhaseUncertainty() && !Double
                            .isNaN(gnssMeasurement.getCarrierPhaseUncertainty())) {
                        amapGnssMeasurement.setFlag(4096);
                        amapGnssMeasurement.carrierPhaseUncertainty = gnssMeasurement.getCarrierPhaseUncertainty();
                    }

                    if (gnssMeasurement.getCn0DbHz() != Double.MIN_VALUE) {
                        amapGnssMeasurement.cn0DbHz = gnssMeasurement.getCn0DbHz();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (gnssMeasurement.hasCodeType()) {
                            amapGnssMeasurement.setFlag(16384);
                            // A code type of "UNKNOWN" is stored as "0"; other strings pass
                            // through, and below API 29 the field and its flag stay unset.
                            amapGnssMeasurement.codeType = "UNKNOWN".equals(gnssMeasurement.getCodeType()) ? "0"
                                    : gnssMeasurement.getCodeType();
                        }
                    }

                    amapGnssMeasurement.constellationType = gnssMeasurement.getConstellationType();
                    amapGnssMeasurement.multipathIndicator = gnssMeasurement.getMultipathIndicator();
                    if (gnssMeasurement.getPseudorangeRateMetersPerSecond() != Double.MIN_VALUE) {
                        amapGnssMeasurement.pseudorangeRateMetersPerSecond = gnssMeasurement.getPseudorangeRateMetersPerSecond();
                    }

                    if (gnssMeasurement
                            .getPseudorangeRateUncertaintyMetersPerSecond() != Double.MIN_VALUE) {
                        amapGnssMeasurement.pseudorangeRateUncertaintyMetersPerSecond = gnssMeasurement
                                .getPseudorangeRateUncertaintyMetersPerSecond();
                    }

                    amapGnssMeasurement.receivedSvTimeNanos = gnssMeasurement.getReceivedSvTimeNanos();
                    amapGnssMeasurement.receivedSvTimeUncertaintyNanos = gnssMeasurement
                            .getReceivedSvTimeUncertaintyNanos();
                    if (gnssMeasurement.hasSnrInDb() && !Double.isNaN(gnssMeasurement.getSnrInDb())) {
                        amapGnssMeasurement.setFlag(1);
                        amapGnssMeasurement.snrInDb = gnssMeasurement.getSnrInDb();
                    }

                    // State, svid and time offset are copied for every measurement without
                    // presence checks.
                    amapGnssMeasurement.state = gnssMeasurement.getState();
                    amapGnssMeasurement.svid = gnssMeasurement.getSvid();
                    amapGnssMeasurement.timeOffsetNanos = gnssMeasurement.getTimeOffsetNanos();
                    measurementList.add(amapGnssMeasurement);
                }
            }
        } catch (Throwable e) {
            ALLog.w("sysgnssprd", "", e);
        }
        return measurementList;
    }

    /**
     * Returns an empty bean for a null clock. Each optional field is copied only when its
     * has-method is true and the value is not NaN, or not MIN_VALUE for integer types, and it sets
     * its own flag bit; discontinuity count and timeNanos are always copied.
     */
    public final AmapGnssClock convertClock(GnssClock gnssClock) {
        AmapGnssClock amapGnssClock = new AmapGnssClock();
        try {
            if (gnssClock != null) {
                amapGnssClock.describeContents = gnssClock.describeContents();

                if (gnssClock.hasBiasNanos() && !Double.isNaN(gnssClock.getBiasNanos())) {
                    amapGnssClock.setFlag(8);
                    amapGnssClock.biasNanos = gnssClock.getBiasNanos();
                }

                if (gnssClock.hasBiasUncertaintyNanos() && !Double
                        .isNaN(gnssClock.getBiasUncertaintyNanos())) {
                    amapGnssClock.setFlag(16);
                    amapGnssClock.biasUncertaintyNanos = gnssClock.getBiasUncertaintyNanos();
                }

                if (gnssClock.hasDriftNanosPerSecond() && !Double
                        .isNaN(gnssClock.getDriftNanosPerSecond())) {
                    amapGnssClock.setFlag(32);
                    amapGnssClock.driftNanosPerSecond = gnssClock.getDriftNanosPerSecond();
                }

                if (gnssClock.hasDriftUncertaintyNanosPerSecond() && !Double
                        .isNaN(gnssClock.getDriftUncertaintyNanosPerSecond())) {
                    amapGnssClock.setFlag(64);
                    amapGnssClock.driftUncertaintyNanosPerSecond = gnssClock.
                            getDriftUncertaintyNanosPerSecond();
                }

                // Both elapsed-realtime fields need API 29; on older releases their flags stay
                // unset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (gnssClock.hasElapsedRealtimeUncertaintyNanos() && !Double
                            .isNaN(gnssClock.getElapsedRealtimeUncertaintyNanos())) {
                        amapGnssClock.setFlag(256);
                        amapGnssClock.elapsedRealtimeUncertaintyNanos = gnssClock.
                                getElapsedRealtimeUncertaintyNanos();
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (gnssClock.hasElapsedRealtimeNanos()) {
                        amapGnssClock.setFlag(128);
                        amapGnssClock.elapsedRealtimeNanos = gnssClock.getElapsedRealtimeNanos();
                    }
                }

                // Full bias is skipped when it equals Long.MIN_VALUE even if reported as present.
                if (gnssClock.hasFullBiasNanos() && gnssClock.getFullBiasNanos() != Long.MIN_VALUE) {
                    amapGnssClock.setFlag(4);
                    amapGnssClock.fullBiasNanos = gnssClock.getFullBiasNanos();
                }

                // Copied without a presence check, together with timeNanos below.
                amapGnssClock.hardwareClockDiscontinuityCount = gnssClock
                        .getHardwareClockDiscontinuityCount();
                if (gnssClock.hasLeapSecond() && gnssClock.getLeapSecond() != Integer.MIN_VALUE) {
                    amapGnssClock.setFlag(1);
                    amapGnssClock.leapSecond = gnssClock.getLeapSecond();
                }
                amapGnssClock.timeNanos = gnssClock.getTimeNanos();
                if (gnssClock.hasTimeUncertaintyNanos() && !Double.isNaN(gnssClock.getTimeUncertaintyNanos())) {
                    amapGnssClock.setFlag(2);
                    amapGnssClock.timeUncertaintyNanos = gnssClock.getTimeUncertaintyNanos();
                }
            }
        } catch (Throwable e) {
            ALLog.w("sysgnssprd", "", e);
        }
        return amapGnssClock;
    }

    /**
     * Copies the message fields into a new bean; a null message gives an empty bean and an
     * exception leaves it partly filled, never null. The data array is assigned as returned by
     * getData.
     */
    public final AmapGnssNavigation convertNavigation(GnssNavigationMessage message) {
        AmapGnssNavigation amapGnssNavigation = new AmapGnssNavigation();
        if (message != null) {
            try {
                amapGnssNavigation.data = message.getData();
                amapGnssNavigation.messageId = message.getMessageId();
                amapGnssNavigation.status = message.getStatus();
                amapGnssNavigation.submessageId = message.getSubmessageId();
                amapGnssNavigation.svid = message.getSvid();
                amapGnssNavigation.type = message.getType();
            } catch (Throwable e) {
                ALLog.w("sysgnssprd", "", e);
            }
        }
        return amapGnssNavigation;
    }
}
