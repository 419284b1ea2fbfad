/*
 * Builds a periodic location-health status from recent fixes, satellite data, permissions and
 * device state, and hands it to one listener. The location callbacks record a type code and the
 * time it was set. start() posts mProducer on the work looper, which runs after 3 s and then every
 * 5 s while mStart is true. Each run derives a GNSS code, a safety bit sum, a state bit sum and an
 * error code, stores them in mCurrentLocationGuarderStatus and notifies the listener. The
 * open-space detector gets every location while started, plus scene changes from the listener
 * registered in start().
 */
package com.amap.location.support.guard;

import android.location.GnssStatus;

import com.amap.location.support.AmapContext;
import com.amap.location.support.app.MessageCenter;
import com.amap.location.support.app.MessageCenterListener;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.cloud.AmapCloudManager;
import com.amap.location.support.gnssblockstate.GnssBlockState;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.openspace.OpenSpaceDetectorProxy;
import com.amap.location.support.uptunnel.UpTunnel;
import com.amap.location.type.gnss.Satellite;
import com.amap.location.type.location.Location;
import com.amap.location.type.location.LocationMatch;

import java.util.List;

public class LocationGuarder {

    public static volatile LocationGuarder sInstance = null;

    public static final Object sLock = new Object();

    // stat
    public long mLastMetalDistrubHappenedTime;

    /**
     * Volatile because it is written inside synchronized start and stop but read without the lock
     * on location callbacks and on the handler thread.
     */
    public volatile boolean mStart = false;

    public LocationGuarderListener mLocationGuarderListener;

    /**
     * Null until the first producer run; each run assigns a new object rather than changing the
     * old one.
     */
    public LocationGuarderStatus mCurrentLocationGuarderStatus;

    // 本地定位的信息, 保存到结果中
    public int mTypeCode = -1;
    /**
     * Time mTypeCode was last set; the producer ignores codes older than 5000 ms.
     */
    public long mLocationUpdateTime;

    /**
     * Link scores above 0 and below this value count as weak; reloaded from the cloud key
     * weak_linkscore on each start, default 20.
     */
    public int mWeakLinkScore = 20;

    /**
     * Double-checked locking: the first test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads from both creating one.
     */
    public static LocationGuarder getInstance() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new LocationGuarder();
                }
            }
        }
        return sInstance;
    }

    public LocationGuarder() {
        ALLog.i("LocationGuarder", "con");
    }

    public LocationGuarderStatus getGuarderStatus() {
        return mCurrentLocationGuarderStatus;
    }

    /**
     * Answered by the open-space detector, which is fed through onSetLocation and scene changes.
     */
    public boolean isOpenSpace() {
        return mOpenSpaceDetector.isOpenSpace();
    }

    public void onSetLocation(AmapLocation location) {
        if (!mStart || location == null) {
            return;
        }

        long nowTime = AmapContext.getPlatformStatus().getCurrentTimeMillis();

        // A code of 101 from onSetSubLocation holds for 2500 ms over plain locations; after that,
        // or for any other code, provider and accuracy decide. Example: a gps fix with accuracy 30
        // gives 202, a network fix with 600 gives 402, any other provider gives 0.
        if (mTypeCode != 101 || nowTime - mLocationUpdateTime > 2500) {
            if ("gps".equals(location.getProvider())) {
                if (location.getAccuracy() < 10) {
                    mTypeCode = 201;
                } else if (location.getAccuracy() < 50) {
                    mTypeCode = 202;
                } else if (location.getAccuracy() < 500) {
                    mTypeCode = 203;
                } else {
                    mTypeCode = 204;
                }

            } else if ("indoor".equals(location.getProvider())) {
                mTypeCode = 300;

            } else if ("network".equals(location.getProvider())) {
                if (location.getAccuracy() < 50) {
                    mTypeCode = 400;
                } else if (location.getAccuracy() < 500) {
                    mTypeCode = 401;
                } else {
                    mTypeCode = 402;
                }

            } else {
                mTypeCode = 0;
            }

            mLocationUpdateTime = nowTime;
        }

        // Runs even while code 101 is held, so the detector sees every location passed in while
        // started.
        mOpenSpaceDetector.updateStatus(location);
    }

    public void onSetSubLocation(Location location) {
        if (!mStart || location == null) {
            return;
        }

        // Only sub-location types 14 and 15 set code 101; stamping the time starts the 2500 ms
        // hold in onSetLocation.
        if (location.getType() == 14
                || location.getType() == 15) {
            mTypeCode = 101;
            mLocationUpdateTime = AmapContext.getPlatformStatus().getCurrentTimeMillis();
        }
    }

    /**
     * Synchronized with stop and guarded by mStart, so repeated calls register the listener only
     * once.
     */
    public synchronized void start(LocationGuarderListener locationGuarderListener) {
        if (mStart) {
            return;
        }

        mStart = true;
        mLocationGuarderListener = locationGuarderListener;
        mWeakLinkScore = AmapCloudManager.getInstance().getCloud("weak_linkscore", 20);

        // Removing mProducer before posting keeps a single loop pending; the first run comes 3000
        // ms later.
        mHandler.removeCallbacks(mProducer);
        mHandler.postDelayed(mProducer, 3000);
        // Seeds the detector with the current scene; later changes arrive through
        // mMessageCenterListener.
        mOpenSpaceDetector.sceneChanged(MessageCenter.getScene());
        MessageCenter.addStatListener(mMessageCenterListener);
        ALLog.s("LocationGuarder", "start");
    }

    public synchronized void stop() {
        if (!mStart) {
            return;
        }

        // Clearing the flag also stops a producer run already dequeued, since run() checks it
        // first.
        mStart = false;
        MessageCenter.removeStatListener(mMessageCenterListener);
        mHandler.removeCallbacks(mProducer);
        ALLog.s("LocationGuarder", "stop");
    }

    /**
     * Field initializers run in declaration order before the constructor body, so the handler and
     * detector exist before start or any callback uses them.
     */
    public final AmapHandler mHandler = AmapContext.getHandlerThreadManager().createHandler(
            AmapContext.getWorkLooper(), null);

    public final OpenSpaceDetectorProxy mOpenSpaceDetector = new OpenSpaceDetectorProxy();

    /**
     * Each run reschedules itself at its end, so removing it from mHandler in stop ends the loop.
     */
    public Runnable mProducer = new Runnable() {
        @Override
        public void run() {
            if (!mStart) {
                return;
            }

            long nowTime = AmapContext.getPlatformStatus().getCurrentTimeMillis();

            // gnss
            final int gnssCode = getSatelliteCode();

            int bestTypeCode = -1;
            boolean success = false;

            // A type code older than 5000 ms is ignored, leaving bestTypeCode -1 and success
            // false. Codes 101 and 201 become 100 and 200 when the satellite code is 6. Success
            // needs a code from 100 to 399, so network codes, 0 and -1 never count.
            if (nowTime - mLocationUpdateTime < 5000) {
                bestTypeCode = mTypeCode;
                if (bestTypeCode == 101
                        && gnssCode == 6) {
                    bestTypeCode = 100;
                }
                if (bestTypeCode == 201
                        && gnssCode == 6) {
                    bestTypeCode = 200;
                }

                if (bestTypeCode >= 100 && bestTypeCode < 400) {
                    success = true;
                    // Zeroing the timestamp makes isDistrubMetal false from this run on.
                    mLastMetalDistrubHappenedTime = 0;
                }
            }

            // safety
            boolean hasLocationPermission = AmapContext.getSignalManager().getPhoneStat().hasLocationPermission();
            boolean isLocationDim = AmapContext.getSignalManager().getPhoneStat().isLocationDim();
            // Bit sum starting at -1: location permission adds 1, not dimmed adds 2, then 8, 16
            // and 32 for the other permissions. Example: location permission, not dimmed and
            // phone-state permission only gives -1+1+2+16 = 18.
            int safetyCode = -1;
            if (hasLocationPermission) {
                safetyCode++;
            }

            if (!isLocationDim) {
                safetyCode += 2;
            }

            if (AmapContext.getSignalManager().getBluetooth().hasBluetoothPermission()) {
                safetyCode += 8;
            }

            if (AmapContext.getSignalManager().getPhoneStat().hasReadPhoneStatePermission()) {
                safetyCode += 16;
            }

            if (AmapContext.getSignalManager().getPhoneStat().hasStoragePermission()) {
                safetyCode += 32;
            }

            // state
            int statusCode = 0;
            boolean isLocationOn = AmapContext.getSignalManager().getPhoneStat().isLocationOn();
            if (isLocationOn) {
                statusCode++;
            }

            if (AmapContext.getSignalManager().getWifi().isWifiEnabled()) {
                statusCode += 2;
            }

            if (AmapContext.getSignalManager().getBluetooth().isBluetoothOn()) {
                statusCode += 4;
            }

            if (AmapContext.getSignalManager().getPhoneStat().isAirplaneModeOn()) {
                statusCode += 8;
            }

            int networkType = AmapContext.getSignalManager().getTelephony().getNetworkCoarseType();
            if (networkType == 2) {
                statusCode += 16;
            }

            if (networkType == 1) {
                statusCode += 32;
            }

            if (AmapContext.getSignalManager().getPhoneStat().isScreenOn()) {
                statusCode += 128;
            }

            if (MessageCenter.onForeground()) {
                statusCode += 256;
            }

            // error
            int errorCode = success ? 1 : 0;
            // On failure the first matching check sets the code, so this order is the priority; if
            // none matches the code stays 0.
            if (!success) {
                if (!hasLocationPermission) {
                    errorCode = -100;

                } else if (isLocationDim) {
                    errorCode = -101;

                } else if (!isLocationOn) {
                    errorCode = -200;

                } else if (isDistrubMetal(nowTime)) {
                    errorCode = -401;

                } else if (isDistrubArea()) {
                    errorCode = -400;

                } else if (isRoadTunnel(nowTime)) {
                    errorCode = -301;

                } else if (isUnderPark(nowTime)){
                    errorCode = -303;

                }else if (isLinkWeak(nowTime)) {
                    errorCode = -302;

                } else if (isIndoor()){
                    errorCode = -304;
                } else if (isSystemException()) {
                    errorCode = -500;

                }
            }

            mCurrentLocationGuarderStatus = new LocationGuarderStatus(nowTime, bestTypeCode,
                    errorCode, gnssCode, safetyCode, statusCode);

            // Read into a local once so the null test and the call use the same reference.
            LocationGuarderListener listener = mLocationGuarderListener;
            if (listener != null) {
                listener.onStatusChanged(mCurrentLocationGuarderStatus);
            }
            //统计打点，每刷新例行打点
            UpTunnel.addCount(102408);

            // time loop
            mHandler.postDelayed(mProducer, 5000);
        }

        // 金属警告，控制在一定时间内一直为true
        public final boolean isDistrubMetal(long nowTime) {
            // True for 60000 ms after a nonzero timestamp.
            return mLastMetalDistrubHappenedTime > 0 && (nowTime - mLastMetalDistrubHappenedTime) < 60000;
        }

        public final boolean isSystemException() {
            return mOpenSpaceDetector.isOpenSpace();
        }

        // Uses the score only when the last match is under 5000 ms old, and a score of 0 is never
        // weak. Example: with threshold 20, a score of 15 returns true and 20 returns false.
        public final boolean isLinkWeak(long nowTime) {
            LocationMatch lastLocationMatch = MessageCenter.getLastLocationMatch();
            int linkScore = 0;
            if (lastLocationMatch != null) {
                if (nowTime - lastLocationMatch.getLocationUtcTime() < 5000) {
                    linkScore = lastLocationMatch.getLinkScore();
                    if (linkScore > 0 && linkScore < mWeakLinkScore) {
                        return true;
                    }
                }
            }
            return false;
        }

        public final boolean isIndoor() {
            return MessageCenter.getIod() == 1 && MessageCenter.getIodConfidence() > 50;
        }

        // Gated on MessageCenter.getIod() being 0, or 1 with confidence above 50; then needs the
        // last location to carry parkInfo and be at most 3000 ms old.
        public final boolean isUnderPark(long nowTime) {
            int iod = MessageCenter.getIod();
            int conf = MessageCenter.getIodConfidence();
            if(iod == 0 || (iod == 1 && conf > 50)){
                AmapLocation lastLocation = MessageCenter.getLastLocation();
                if(lastLocation!=null && lastLocation.has("parkInfo") && nowTime - lastLocation.getLocationUtcTime() <= 3000){
                    return true;
                }
            }

            return false;
        }

        // Same iod gate as isUnderPark, then true when the last match has link type 2 and is under
        // 5000 ms old.
        public final boolean isRoadTunnel(long nowTime) {
            int iod = MessageCenter.getIod();
            int conf = MessageCenter.getIodConfidence();
            if(iod == 0 || (iod == 1 && conf > 50)){
                if (MessageCenter.getLastLocationMatch() != null
                        && MessageCenter.getLastLocationMatch().getLinkType() == 2) {
                    if (nowTime - MessageCenter.getLastLocationMatch().getLocationUtcTime() < 5000) {
                        return true;
                    }
                }
            }
            return false;
        }

        public final boolean isDistrubArea() {
            return GnssBlockState.getSubBlockState() == 2
                    || GnssBlockState.getSubBlockState() == 3;
        }

        // A null or empty list gives 0. A used-in-fix BeiDou satellite gives 6 and ends the loop,
        // since later counts cannot change that; any other used-in-fix satellite gives 5. Without
        // a fix: 1 if none has Cn0 above 0, 2 if fewer than 4 do, 3 if fewer than 4 exceed 20,
        // else 4. Example: 6 visible, 3 strong, none in fix gives 3.
        public final int getSatelliteCode() {
            int sateliteCode = 0;
            List<AmapSatellite> satelliteList = AmapContext.getSignalManager().getGnss()
                    .getAmapSatellites();

            if (satelliteList != null && satelliteList.size() > 0) {
                // 开始计数
                int visibleNum = 0;
                int strongNum = 0;
                boolean fix = false;
                boolean gnssFix = false;
                for (Satellite satellite : satelliteList) {
                    if (satellite==null) {
                        continue;
                    }
                    if (satellite.getCn0() > 0) {
                        visibleNum++;
                        if (satellite.getCn0() > 20) {
                            strongNum++;
                        }
                    }

                    if (satellite.isUsedInFix()) {
                        fix = true;
                        // check gnss fix
                        if (satellite.getSystemType() == GnssStatus.CONSTELLATION_BEIDOU) {
                            gnssFix = true;
                            break;

                        }
                    }
                }

                if (gnssFix) {
                    sateliteCode = 6;

                } else if (fix) {
                    sateliteCode = 5;

                } else {
                    if (visibleNum == 0) {
                        sateliteCode = 1;

                    } else if (visibleNum < 4) {
                        sateliteCode = 2;

                    } else if (strongNum < 4) {
                        sateliteCode = 3;

                    } else {
                        sateliteCode = 4;

                    }
                }
            }

            return sateliteCode;
        }
    };

    /**
     * Subscribes to action 2 only and, on it, passes the new scene to the detector; added in start
     * and removed in stop.
     */
    public MessageCenterListener mMessageCenterListener = new MessageCenterListener() {
        @Override
        public long getAction() {
            return 2L;
        }

        @Override
        public void onChange(int action) {
            if (action == 2) {
                mOpenSpaceDetector.sceneChanged(MessageCenter.getScene());
            }
        }
    };
}
