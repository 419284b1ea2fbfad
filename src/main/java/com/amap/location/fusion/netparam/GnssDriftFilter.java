/*
 * Watches GNSS fixes passed to onLocation and, when a fix looks like drift, attaches the shared
 * GnssAlgoAdapter to GnssProvider as algo 2 for a 3 s window; algorithm output comes back through
 * algoCallback to the listener. Drift checks compare each fix's reported speed with the last fix
 * and with speeds derived from positions, using a buffer of up to four recent fixes guarded by a
 * read/write lock. start/stop attach and detach algo 1 and startDrift/stopDrift algo 3, each gated
 * by an AlgoConfig flag. driftTimeoutTask runs on a handler built from the given looper and
 * removes algo 2 once no new drift has been seen for 3 s.
 */
package com.amap.location.fusion.netparam;

import com.amap.location.fusion.util.GeoUtils;
import com.amap.location.gnss.GnssProvider;
import com.amap.location.gnss.algo.AlgoConfig;
import com.amap.location.gnss.algo.GnssAlgoAdapter;
import com.amap.location.gnss.algo.GnssAlgoCallback;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.cloud.AmapCloudManager;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GnssDriftFilter {
  private GnssProvider provider;
  public AmapHandler handler;
  private AmapLocationListener listener;
  public boolean started = false;
  public GnssAlgoAdapter algoAdapter = new GnssAlgoAdapter();
  public List<AmapLocation> recentLocations = new ArrayList<AmapLocation>();
  public ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();
  private boolean driftActive;
  private AmapLocation previousLocation;
  public AmapLocation lastLocation;
  public static boolean keepAlgoDrift;
  /**
   * Forwards each non-null algorithm fix and records it as previousLocation, which the last stage
   * of isDriftLocation compares recent fixes against.
   */
  public GnssAlgoCallback algoCallback = new GnssAlgoCallback() {
    @Override
    public void onAlgoLocation(int algo, AmapLocation location) {
      if (location == null) {
        return;
      }
      if (GnssDriftFilter.this.listener != null) {
        GnssDriftFilter.this.listener.onLocationChanged(location);
      }
      GnssDriftFilter.this.previousLocation = location;
      ALLog.i("gnssloc", "agnss soft:" + TextUtils.getLocationLog(location));
    }
  };
  public Runnable driftTimeoutTask = new Runnable() {
    public void run() {
      if (GnssDriftFilter.this.provider != null) {
        GnssDriftFilter.this.provider.removeAlgo(2);
      }
      GnssDriftFilter.this.driftActive = false;
    }
  };

  /**
   * keepAlgoDrift is read from cloud config only when the product id is 8; otherwise it keeps its
   * current static value, false unless set elsewhere.
   */
  public GnssDriftFilter(GnssProvider provider, AmapLocationListener amapLocationListener, AmapLooper amapLooper) {
    this.listener = amapLocationListener;
    this.provider = provider;
    this.algoAdapter.setCallback(this.algoCallback);
    this.handler = AmapContext.getHandlerThreadManager().createHandler(amapLooper, null);
    if (HeaderConfig.getProductId() != 8) return;
    keepAlgoDrift = AmapCloudManager.getInstance().getCloud("KeepAlgoDrift", keepAlgoDrift);
  }

  /**
   * Adds algo 1 only on the first start; started is set to true even when provider is null, so
   * later starts add nothing.
   */
  public void start() {
    if (!AlgoConfig.algoEnabled) return;
    if (!this.started && this.provider != null) {
      this.provider.addAlgo(1, this.algoAdapter);
    }
    this.started = true;
  }

  public void stop() {
    if (!AlgoConfig.algoEnabled) return;
    if (this.started && this.provider != null) {
      this.provider.removeAlgo(1);
    }
    this.started = false;
  }

  // True when the speeds between the last four fixes all stay within 20 km/h of their mean.
  private boolean isSpeedStable() {
    // Index 0 holds the oldest fix, so the first speed is the newest pair; for speeds 60, 50 and
    // 40 km/h the mean is 50 and each deviates by at most 10, so the result is true.
    if (this.recentLocations.size() < 4) {
      return false;
    }
    this.locationLock.readLock().lock();
    try {
      double firstSpeed = this.speedKmhBetween(this.recentLocations.get(3), this.recentLocations.get(2));
      double secondSpeed = this.speedKmhBetween(this.recentLocations.get(2), this.recentLocations.get(1));
      double thirdSpeed = this.speedKmhBetween(this.recentLocations.get(1), this.recentLocations.get(0));
      double firstDeviation = Math.abs(firstSpeed - ((firstSpeed + secondSpeed + thirdSpeed) / 3.0));
      double threshold = 20.0;
      if (!(firstDeviation > threshold)) {
        if (!(Math.abs(secondSpeed - (firstSpeed + secondSpeed + thirdSpeed) / 3.0) > threshold)) {
          if (!(Math.abs(thirdSpeed - (firstSpeed + secondSpeed + thirdSpeed) / 3.0) > threshold)) return true;
          return false;
        }
      }
      return false;
    } finally {
      this.locationLock.readLock().unlock();
    }
  }

  public void stopDrift() {
    if (!AlgoConfig.driftAlgoEnabled) return;
    this.provider.removeAlgo(3);
  }

  public void startDrift() {
    if (!AlgoConfig.driftAlgoEnabled) return;
    this.provider.addAlgo(3, this.algoAdapter);
  }

  /**
   * Decides in order: keepAlgoDrift forces drift; without two valid fixes there is no drift;
   * reported speeds both within -1 to 10 km/h mean slow movement and no drift; then a long time
   * gap, a negative speed, a derived-versus-reported mismatch, a speed jump, or a mismatch against
   * a steady history each mean drift; finally the recent fix nearest the last algorithm fix is
   * compared with it.
   */
  private boolean isDriftLocation(AmapLocation location) {
    if (GnssDriftFilter.keepAlgoDrift) {
      return true;
    }
    if (!AmapLocation.isLocationCorrect(location) || !AmapLocation.isLocationCorrect(this.lastLocation)) {
      return false;
    }
    // Reported speeds are scaled by 3.6 from m/s to km/h; 5 m/s becomes 18 km/h.
    float speed = location.getSpeed() * 3.6f;
    float otherSpeed = this.lastLocation.getSpeed() * 3.6f;
    if (-1.0f <= speed && speed <= 10.0f && -1.0f <= otherSpeed && otherSpeed <= 10.0f) {
      return false;
    }
    // UTC times are in milliseconds, hence the seconds limit times 1000.
    if (location.getLocationUtcTime() - this.lastLocation.getLocationUtcTime() > AlgoConfig.maxTimeGapSeconds * 1000) {
      return true;
    }
    if (speed < -1.0f) {
      return true;
    }
    // When both fixes fall within the same whole second, speedKmhBetween returns Float.MAX_VALUE,
    // so the mismatch is enormous and this test marks drift whenever speed exceeds minDriftSpeed.
    if (speed > AlgoConfig.minDriftSpeed && Math.abs(this.speedKmhBetween(location, this.lastLocation) - (speed + otherSpeed) / 2.0f) > AlgoConfig.maxSpeedDeviation) {
      return true;
    }
    if (Math.abs(speed - otherSpeed) > AlgoConfig.maxSpeedJump) {
      return true;
    }
    if (Math.abs(this.speedKmhBetween(location, this.lastLocation) - (speed + otherSpeed) / 2.0f) > AlgoConfig.maxStableSpeedDeviation && this.isSpeedStable()) {
      return true;
    }
    if (!AmapLocation.isLocationCorrect(this.previousLocation)) {
      return false;
    }
    // Pick the recent fix closest in time to the last algorithm fix, within 2 s.
    long minDiff = 3000;
    // location is reused to hold the matching candidate; since minDiff starts at 3000, only
    // candidates at most 2000 ms from the algorithm fix can replace it.
    location = null;
    this.locationLock.readLock().lock();
    try {
      for (AmapLocation candidate : this.recentLocations) {
        long diff = Math.abs(candidate.getLocationUtcTime() - this.previousLocation.getLocationUtcTime());
        if (diff > 2000 || diff >= minDiff) continue;
        minDiff = diff;
        location = candidate;
      }
    } finally {
      this.locationLock.readLock().unlock();
    }
    // minDiff still at 3000 means no recent fix lay within 2 s of the algorithm fix.
    if (minDiff > 2000) {
      return false;
    }
    otherSpeed = this.previousLocation.getSpeed() * 3.6f;
    // If the algorithm's speed and the matching fix's speed differ by at most 20 km/h, the fix is
    // not drift.
    if (Math.abs(location.getSpeed() * 3.6f - otherSpeed) <= 20.0) return false;
    int satCount = this.previousLocation.getOptAttrInt("satunms", -1);
    double speedAccuracy = this.previousLocation.getSpeedAccuracyMetersPerSecond() * 3.6f;
    // A speed accuracy under 20 km/h with enough satellites is taken as a reliable algorithm
    // speed, so the fix counts as drift.
    if (speedAccuracy < 20.0 && satCount >= AlgoConfig.minSatelliteCount) return true;
    // Otherwise drift needs a chip speed confidence above four times the accuracy; e.g. accuracy
    // 30 km/h and confidence 150 km/h give a ratio of 5 and return true, while the -1 default
    // means the attribute is missing and returns false.
    double chipSpeed = this.previousLocation.getOptAttrDouble("chipSpeedConfidence", -1.0) * 3.6f;
    if (chipSpeed < 0.0) return false;
    if (speedAccuracy == 0.0) return false;
    if (!(chipSpeed / speedAccuracy > 4.0)) return false;
    return true;
  }

  /**
   * checkAlgo runs on every call; a drift fix re-adds algo 2 and restarts the 3 s timeout, and a
   * normal fix inside an active window still re-adds it. Every fix then becomes lastLocation and
   * enters the buffer, whether or not it was drift.
   */
  public void onLocation(AmapLocation location) {
    if (!AlgoConfig.driftFilterEnabled) return;
    if (this.provider == null) return;
    this.provider.checkAlgo();
    if (this.isDriftLocation(location)) {
      this.provider.addAlgo(2, this.algoAdapter);
      // driftActive is only set when a handler exists, since without one the timeout could never
      // clear it.
      if (this.handler != null) {
        this.handler.removeCallbacks(this.driftTimeoutTask);
        this.handler.postDelayed(this.driftTimeoutTask, 3000);
        this.driftActive = true;
      }
    } else if (this.driftActive) {
      this.provider.addAlgo(2, this.algoAdapter);
    }
    this.lastLocation = location;
    this.addRecentLocation(location);
  }

  /**
   * Keeps at most four fixes, dropping the oldest at index 0, under the write lock that
   * isSpeedStable and isDriftLocation read under.
   */
  private void addRecentLocation(AmapLocation location) {
    this.locationLock.writeLock().lock();
    try {
      this.recentLocations.add(location);
      if (this.recentLocations.size() > 4) {
        this.recentLocations.remove(0);
      }
    } finally {
      this.locationLock.writeLock().unlock();
    }
  }

  /**
   * The time difference is truncated to whole seconds before use; 1.9 s counts as 1 s and 0.9 s as
   * 0, which returns Float.MAX_VALUE instead of dividing by zero. The result is scaled by 3.6 like
   * the reported speeds.
   */
  private double speedKmhBetween(AmapLocation location, AmapLocation other) {
    long seconds = Math.abs((location.getLocationUtcTime() - other.getLocationUtcTime()) / 1000);
    if (seconds != 0) return GeoUtils.distance(location.getLongitude(), location.getLatitude(), other.getLongitude(), other.getLatitude()) / seconds * 3.6;
    return Float.MAX_VALUE;
  }

}
