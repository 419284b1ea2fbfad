/*
 * Fans location fixes from an OriginalProvider out to a main listener and an optional secondary
 * listener, and keeps periodic counters about which source produced them. Fixes, status and
 * provider changes arrive through the inner outdoorListener, which drops invalid fixes and
 * forwards the rest to whichever listener is currently requested, gated by the mainRequested and
 * secondaryRequested flags. requestFromMain and removeFromMain switch between a foreground
 * request, a background request built from the pending fields, or a full stop. requestLocation
 * posts its work to the handler, so the last-request fields are compared and updated on the
 * handler's looper, where statsTask and locTimeoutTask also run.
 */
package com.amap.location.fusion;

import com.amap.location.api.listener.IGnssSatelliteListener;
import com.amap.location.fusion.original.OriginalProvider;
import com.amap.location.fusion.sensor.SensorController;
import com.amap.location.fusion.util.FusionConfig;
import com.amap.location.fusion.util.LocationMonitor;
import com.amap.location.fusion.util.LocationTracker;
import com.amap.location.support.AmapContext;
import com.amap.location.support.app.MessageCenter;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.sensor.ISensorListener;
import com.amap.location.support.uptunnel.UpTunnel;

public class FusionProvider {
  /**
   * Entry point for everything OriginalProvider reports; each callback here hands off to the
   * dispatch methods below, which decide per listener whether it receives the event.
   */
  private FusionLocationListener outdoorListener = new FusionLocationListener() {
    public void onLocationChanged(AmapLocation amapLocation) {
      // Invalid fixes are logged and dropped before the monitor, the tracker or any listener sees
      // them.
      if (!AmapLocation.isLocationCorrect(amapLocation)) {
        ALLog.w("locprovider", "outdoor loc is null");
        return;
      }
      LocationMonitor.getInstance().onLocation(amapLocation);
      FusionProvider.this.recordSemantic(amapLocation);
      FusionProvider.this.dispatchLocation(amapLocation);
      // Only gps, network and indoor fixes count toward the interval's source rank and re-arm the
      // timeout; fixes from other providers are still dispatched above but go no further.
      if ("gps".equals(amapLocation.getProvider()) || "network".equals(amapLocation.getProvider()) || "indoor".equals(amapLocation.getProvider())) {
        FusionProvider.this.updateLocationType(amapLocation);
        LocationTracker.getInstance().onLocation(amapLocation);
        // With fallback on, each qualifying fix pushes locTimeoutTask back by 20 s, so it fires
        // only after 20 s without such a fix; removing it first keeps a single pending copy.
        if (FusionProvider.this.fallbackEnabled) {
          FusionProvider.this.handler.removeCallbacks(FusionProvider.this.locTimeoutTask);
          FusionProvider.this.handler.postDelayed(FusionProvider.this.locTimeoutTask, 20000);
        }
      }
    }

    public void onProviderDisabled(String provider) {
      FusionProvider.this.dispatchProviderDisabled(provider);
      UpTunnel.reportEvent(110146, ("provider disable:" + provider).getBytes());
    }

    public void onProviderEnabled(String provider) {
      FusionProvider.this.dispatchProviderEnabled(provider);
      UpTunnel.reportEvent(110145, ("provider enable:" + provider).getBytes());
    }

    public void onStatusChanged(String provider, int status) {
      FusionProvider.this.dispatchStatus(provider, status);
    }

    // Sub-location reports go only to the main listener, never to the secondary one.
    public void onSubLocationReport(AmapLocation amapLocation) {
      if (FusionProvider.this.mainRequested) {
        FusionProvider.this.mainListener.onSubLocationReport(amapLocation);
      }
    }
  };
  /**
   * Together with minTime and minDistance, holds the last request applied on the handler so
   * repeated identical requests can be skipped; starting at 0 means a first stop request with zero
   * time and distance does nothing.
   */
  private int lastType = 0;
  private AmapHandler handler;
  private AmapLocationListener mainListener;
  private OriginalProvider originalProvider;
  public volatile SubLocationListener subLocationListener;
  /**
   * Assigned from outside; every dispatch method checks it for null before use.
   */
  public AmapLocationListener secondaryListener;
  private boolean fallbackEnabled;
  /**
   * Reports a synthetic "loc-timeout" status with code 0 through the normal status path, so
   * requested listeners learn that no gps, network or indoor fix arrived for 20 s; anything a
   * listener throws is logged rather than escaping into the handler.
   */
  private Runnable locTimeoutTask = new Runnable() {
    public void run() {
      try {
        FusionProvider.this.outdoorListener.onStatusChanged("loc-timeout", 0);
      } catch (Throwable throwable) {
        ALLog.d(throwable);
      }
    }
  };
  private long minTime;
  private float minDistance;
  private boolean statsEnabled = false;
  /**
   * Best source rank seen in the current 5 s stats interval; -1 means none yet, and statsTask
   * resets it after counting.
   */
  private int locationType = -1;
  private boolean mainRequested = false;
  public boolean secondaryRequested = false;
  /**
   * Request parameters used for the secondary client when the main client leaves; they are written
   * from outside this class.
   */
  public int pendingType = 0;
  public long pendingMinTime;
  public float pendingMinDistance;
  public static volatile FusionProvider instance;
  public boolean enabled = true;
  /**
   * Runs every 5 s while statsEnabled is true; it reschedules itself, so the loop ends only when
   * statsEnabled turns false or stopRequests clears the handler.
   */
  private Runnable statsTask = new Runnable() {
    public void run() {
      if (!FusionProvider.this.statsEnabled) {
        return;
      }
      // Counts the best location source seen during the last interval.
      switch (FusionProvider.this.locationType) {
        case -1:
          UpTunnel.addCount(100109);
          break;
        case 0:
          UpTunnel.addCount(100112);
          break;
        case 1:
          UpTunnel.addCount(100106);
          break;
        case 2:
          UpTunnel.addCount(100107);
          break;
        case 3:
          UpTunnel.addCount(100108);
          break;
        case 4:
          UpTunnel.addCount(100105);
          break;
        case 5:
          UpTunnel.addCount(100104);
          break;
        case Integer.MAX_VALUE:
          UpTunnel.addCount(100111);
          break;
        default:
          break;
      }
      // Counted in intervals where GNSS is enabled but no gps fix (rank 5) was seen.
      if (AmapContext.getSignalManager().getGnss().isGnssEnable() && FusionProvider.this.locationType != 5) {
        UpTunnel.addCount(100214);
      }
      FusionProvider.this.locationType = -1;
      FusionProvider.this.handler.postDelayed(this, 5000);
    }
  };

  /**
   * Builds the handler on the given looper and wires outdoorListener into a new OriginalProvider;
   * with fallback on, LocationMonitor is started one second later on the handler rather than right
   * away.
   */
  public FusionProvider(AmapLocationListener amapLocationListener, boolean enableFallback, AmapLooper amapLooper) {
    this.handler = AmapContext.getHandlerThreadManager().createHandler(amapLooper, null);
    this.fallbackEnabled = enableFallback;
    this.mainListener = amapLocationListener;
    this.originalProvider = new OriginalProvider(enableFallback, outdoorListener, FusionConfig.getConfig(), amapLooper);
    SensorController.getInstance().init();
    if (enableFallback) {
      this.handler.postDelayed(new Runnable() {
        public void run() {
          LocationMonitor.getInstance().start(amapLooper, enableFallback);
        }
      }, 1000);
    }
  }

  public static void setInstance(FusionProvider provider) {
    FusionProvider.instance = provider;
  }

  // Keeps the highest-ranked source of the interval; indoor marks it as Integer.MAX_VALUE.
  private void updateLocationType(AmapLocation amapLocation) {
    int rank;

    // Once an indoor fix has been seen this interval it stays the result until statsTask resets
    // locationType.
    if (this.locationType == Integer.MAX_VALUE) {
      return;
    }
    String provider = amapLocation.getProvider();
    if (!"indoor".equals(provider)) {
      if ("gps".equals(provider)) {
        rank = 5;
      } else if (amapLocation instanceof AmapLocationNetwork) {
        // For example, a network fix with loc type 1 ranks 4 and is beaten only by gps (5) or
        // indoor; unlisted loc types rank 0.
        switch (((AmapLocationNetwork) (amapLocation)).getLocType()){
          case 1:
            rank = 4;
            break;
          case 2:
            rank = 1;
            break;
          case 3:
            rank = 2;
            break;
          case 4:
            rank = 3;
            break;
          default:
            rank = 0;
            break;
        }
      } else {
        ALLog.w("locprovider", "unknow provider " + provider);
        rank = 0;
      }
    } else {
      rank = Integer.MAX_VALUE;
    }
    // The rank only rises within an interval; fixes ranked 2, then 4, then 1 leave locationType at
    // 4.
    if (this.locationType < rank) {
      this.locationType = rank;
    }
  }

  private void dispatchProviderDisabled(String provider) {
    if (this.mainRequested) {
      this.mainListener.onProviderDisabled(provider);
    }
    if (this.secondaryRequested && this.secondaryListener != null) {
      this.secondaryListener.onProviderDisabled(provider);
    }
  }

  /**
   * Marks the main client active, takes OriginalProvider out of background mode and queues the
   * request; enableSensor switches the sensor controller to mode 2. Synchronized with
   * removeFromMain so the flags and mode changes from the two calls do not interleave.
   */
  public synchronized void requestFromMain(int type, long minTime, float minDistance, boolean enableSensor, boolean requestFlag) {
    this.mainRequested = true;
    this.originalProvider.setBackgroundMode(false);
    this.requestLocation(type, minTime, minDistance, requestFlag);
    if (enableSensor) {
      SensorController.getInstance().setMode(2);
    }
    ALLog.i("locprovider", "requestFromMain:" + this.mainRequested + "," + this.secondaryRequested);
  }

  /**
   * Clears every pending handler task first, including statsTask and the timeout, and only then
   * queues the type 0 request, so the stop request itself survives the clear; LocationMonitor is
   * stopped last.
   */
  private void stopRequests() {
    this.handler.removeCallbacksAndMessages(null);
    this.requestLocation(0, 0, 0.0f, false);
    LocationMonitor.getInstance().stop();
  }

  /**
   * When enabled, also counts which location permission the app holds, checking fine before
   * coarse, with a third counter when neither is granted.
   */
  public void reportStats(boolean enabled) {
    if (enabled) {
      this.originalProvider.reportStatus();
      UpTunnel.addCount(100757);
      if (AmapContext.getSignalManager().getPhoneStat().hasFineLocationPermission()) {
        UpTunnel.addCount(100759);
      } else if (AmapContext.getSignalManager().getPhoneStat().hasCoarseLocationPermission()) {
        UpTunnel.addCount(100760);
      } else {
        UpTunnel.addCount(100761);
      }
    } else {
      UpTunnel.addCount(100758);
    }
  }

  /**
   * If a secondary client remains, switches OriginalProvider to background mode and re-requests
   * with the pending parameters; otherwise stops everything. The sensor mode goes back to 0 in
   * both cases.
   */
  public synchronized void removeFromMain() {
    this.mainRequested = false;
    if (this.secondaryRequested) {
      this.originalProvider.setBackgroundMode(true);
      this.requestLocation(this.pendingType, this.pendingMinTime, this.pendingMinDistance, false);
    } else {
      this.stopRequests();
    }
    SensorController.getInstance().setMode(0);
    ALLog.i("locprovider", "removeFromMain:" + this.mainRequested + "," + this.secondaryRequested);
  }

  private void recordSemantic(AmapLocation location) {
    MessageCenter.getLastLocalSemantic();
  }

  public void addGnssSatelliteListener(IGnssSatelliteListener iGnssSatelliteListener) {
    this.originalProvider.addGnssSatelliteListener(iGnssSatelliteListener);
  }

  public void addSensorListener(ISensorListener iSensorListener) {
    SensorController.getInstance().addSensorListener(iSensorListener);
  }

  /**
   * Delivers to each requested listener first, then counts type 0 gps fixes by the active client,
   * main taking precedence, with separate counters for the main process and for drive navigation.
   */
  private void dispatchLocation(AmapLocation location) {
    if (this.mainRequested) {
      this.mainListener.onLocationChanged(location);
    }
    if (this.secondaryRequested && this.secondaryListener != null) {
      this.secondaryListener.onLocationChanged(location);
    }
    if (location == null || !"gps".equals(location.getProvider()) || location.getType() != 0) return;
    if (this.mainRequested) {
      UpTunnel.addCount(MessageCenter.isMainProcess() ? 102214 : 102209);
      if (MessageCenter.onDriveNavi()) {
        UpTunnel.addCount(MessageCenter.isMainProcess() ? 102314 : 102309);
        return;
      }
    } else if (this.secondaryRequested) {
      UpTunnel.addCount(MessageCenter.isMainProcess() ? 102216 : 102217);
      if (MessageCenter.onDriveNavi()) {
        UpTunnel.addCount(MessageCenter.isMainProcess() ? 102316 : 102317);
        return;
      }
    }
  }

  private void dispatchStatus(String provider, int status) {
    if (this.mainRequested) {
      this.mainListener.onStatusChanged(provider, status);
    }
    if (this.secondaryRequested && this.secondaryListener != null) {
      this.secondaryListener.onStatusChanged(provider, status);
    }
  }

  private void dispatchProviderEnabled(String provider) {
    if (this.mainRequested) {
      this.mainListener.onProviderEnabled(provider);
    }
    if (this.secondaryRequested && this.secondaryListener != null) {
      this.secondaryListener.onProviderEnabled(provider);
    }
  }

  /**
   * Validates on the caller's thread, throwing IllegalArgumentException for types below 0, above
   * 7, or equal to 4; for example 8 and 4 both throw, while 0 means stop. The rest runs later on
   * the handler.
   */
  private void requestLocation(final int type, final long minTime, final float minDistance, boolean requestFlag) {
    if (type < 0 || type > 7) {
      throw new IllegalArgumentException("wrong location type:" + type);
    }
    if (type == 4) {
      throw new IllegalArgumentException("type indoor is not used alone");
    }
    this.handler.post(new Runnable() {
      public void run() {
        // A request identical to the last applied one returns early, so statsTask and
        // OriginalProvider are not restarted.
        if (type == FusionProvider.this.lastType && minTime == FusionProvider.this.minTime && minDistance == FusionProvider.this.minDistance) {
          return;
        }
        // Disabling stats makes any still-pending statsTask return without counting or
        // rescheduling.
        if (type == 0) {
          FusionProvider.this.statsEnabled = false;
          if (FusionProvider.this.originalProvider != null) {
            FusionProvider.this.originalProvider.removeUpdates();
          }
        } else {
          FusionProvider.this.statsEnabled = true;
          // Any other type starts a fresh stats interval; removing statsTask first prevents two
          // self-rescheduling loops.
          FusionProvider.this.locationType = -1;
          FusionProvider.this.handler.removeCallbacks(FusionProvider.this.statsTask);
          FusionProvider.this.handler.postDelayed(FusionProvider.this.statsTask, 5000);
          if (FusionProvider.this.originalProvider != null) {
            // minDistance is stored below but only type and minTime are passed to
            // OriginalProvider.
            FusionProvider.this.originalProvider.requestUpdates(type, minTime);
          }
        }
        FusionProvider.this.lastType = type;
        FusionProvider.this.minTime = minTime;
        FusionProvider.this.minDistance = minDistance;
      }
    });
  }

  /**
   * Stores the flag and forwards it to OriginalProvider; nothing else in this class reads enabled.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    this.originalProvider.setEnabled(enabled);
  }

  public void setSubLocationListener(SubLocationListener listener) {
    this.subLocationListener = listener;
  }

}
