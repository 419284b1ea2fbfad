/*
 * The first added listener creates a work handler and posts startListening; removing the last one
 * posts stopListening and clears the handler at once. Both posted methods run under the same lock
 * and check workHandler, so one posted before a quick add-remove or remove-add finds the current
 * state and changes nothing. Cell lists are cached in lastCells so that signal-strength reports
 * can attach physical cell ids. Every delivery reaches listeners through LooperListeners. The
 * query methods call the platform directly and turn failures into fallback values.
 */
package com.amap.location.signal.impl.cell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.amap.location.signal.impl.util.LooperListeners;
import com.amap.location.signal.impl.util.SystemServices;
import com.amap.location.signal.impl.util.ThreadUtils;
import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.cell.AmapCellListener;
import com.amap.location.support.signal.cell.ITelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Cells over the platform TelephonyManager. While anyone listens, one PhoneStateListener on the
 * work looper hears cell info, signal strength and data-connection changes.
 */
public class TelephonyProvider implements ITelephonyManager {

    /**
     * Sent as a cell id when no registered cell reports one; it differs from CellInfo.UNAVAILABLE,
     * which marks an id the platform leaves out.
     */
    private static final int UNAVAILABLE = -1;

    private final LooperListeners<AmapCellListener> listeners = new LooperListeners<AmapCellListener>();
    private Handler workHandler;
    private PhoneStateListener phoneStateListener;
    /**
     * Replaced whole and never changed in place. It starts empty, so a strength report that comes
     * before any cell report carries -1 for both ids.
     */
    private volatile List<CellInfo> lastCells = new ArrayList<CellInfo>();

    @Override
    public synchronized boolean addCellStatusListener(AmapCellListener listener, AmapLooper looper) {
        // Refused when the telephony service is missing.
        if (listener == null || telephonyManager() == null) {
            return false;
        }
        listeners.put(listener, looper);
        // A null workHandler means no listening session is open; only the first listener of a
        // session starts one.
        if (workHandler == null) {
            workHandler = new Handler(ThreadUtils.orMainLooper(
                    ThreadUtils.getAndroidLooper(AmapContext.getWorkLooper())));
            // A PhoneStateListener delivers on the looper of the thread that creates it.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    startListening();
                }
            });
        }
        return true;
    }

    @Override
    public synchronized boolean removeCellStatusListener(AmapCellListener listener) {
        boolean removed = listeners.remove(listener);
        if (listeners.isEmpty() && workHandler != null) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopListening();
                }
            });
            // Cleared at once, so an add before stopListening runs opens a new session.
            // stopListening then sees a handler and leaves the live PhoneStateListener in place,
            // and the new start finds it and returns.
            workHandler = null;
        }
        return removed;
    }

    private synchronized void startListening() {
        // Returns when the session has already ended or a PhoneStateListener is already live.
        if (workHandler == null || phoneStateListener != null) {
            return;
        }
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                // A null list leaves lastCells unchanged and tells nobody.
                if (cellInfo != null) {
                    deliverCells(cellInfo);
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                deliverSignalStrength(signalStrength);
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                // The state and network type are not passed on; listeners only learn that
                // something changed.
                listeners.post(new Consumer<AmapCellListener>() {
                    @Override
                    public void accept(AmapCellListener listener) {
                        listener.onDataConnectionStateChanged();
                    }
                });
            }
        };
        try {
            telephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_INFO
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        } catch (Exception e) {
            // Cell info needs location permission; without it nothing is heard until the next
            // listener change retries.
            ALLog.w("cellprd", "", e);
        }
    }

    private synchronized void stopListening() {
        // Returns when nothing is registered or a new session has begun since the stop was posted.
        if (phoneStateListener == null || workHandler != null) {
            return;
        }
        try {
            telephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            ALLog.d(e);
        }
        phoneStateListener = null;
    }

    private void deliverCells(final List<CellInfo> cells) {
        // Cached before posting, so a strength report that follows at once already sees these
        // cells.
        lastCells = cells;
        listeners.post(new Consumer<AmapCellListener>() {
            @Override
            public void accept(AmapCellListener listener) {
                listener.onCellInfoChanged(cells);
            }
        });
    }

    /**
     * Sends the dBm of the first reported signal, with the highest LTE and NR physical cell ids
     * among the registered cells last reported (-1 when there is none).
     */
    private void deliverSignalStrength(SignalStrength signalStrength) {
        int dbm = CellInfo.UNAVAILABLE;
        // From API 29 the first of the platform's per-technology strengths is used, in the order
        // the platform returns them.
        if (signalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
            if (!strengths.isEmpty()) {
                dbm = strengths.get(0).getDbm();
            }
        } else if (signalStrength != null) {
            // GSM ASU 0..31 maps to -113..-51 dBm; 99 is unknown.
            int asu = signalStrength.getGsmSignalStrength();
            // ASU 20 gives 2 × 20 − 113 = -73 dBm; ASU 31 gives -51 dBm.
            dbm = asu == 99 ? CellInfo.UNAVAILABLE : 2 * asu - 113;
        }
        int pciMax = UNAVAILABLE;
        int plciMax = UNAVAILABLE;
        // The volatile is read once for the loop, so a list that replaces it meanwhile doesn't
        // change this pass.
        for (CellInfo cell : lastCells) {
            // Neighbour cells are skipped; only serving cells give ids.
            if (!cell.isRegistered()) {
                continue;
            }
            if (cell instanceof CellInfoLte) {
                CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
                // Two registered LTE cells with PCIs 12 and 300 give 300.
                if (identity.getPci() != CellInfo.UNAVAILABLE) {
                    pciMax = Math.max(pciMax, identity.getPci());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
                int pci = ((CellIdentityNr) cell.getCellIdentity()).getPci();
                if (pci != CellInfo.UNAVAILABLE) {
                    plciMax = Math.max(plciMax, pci);
                }
            }
        }
        final int strengthDbm = dbm;
        final int pci = pciMax;
        final int plci = plciMax;
        listeners.post(new Consumer<AmapCellListener>() {
            @Override
            public void accept(AmapCellListener listener) {
                listener.onSignalStrengthsChanged(strengthDbm, pci, plci);
            }
        });
    }

    /**
     * Empty without location permission.
     */
    @Override
    public List getCellList() {
        try {
            // A null list from the platform, or an exception, yields a new empty list, never null.
            List<CellInfo> cells = telephonyManager().getAllCellInfo();
            if (cells != null) {
                return cells;
            }
        } catch (Exception e) {
            ALLog.w("cellprd", "", e);
        }
        return new ArrayList<CellInfo>();
    }

    /**
     * The kind of the active data connection: 1 mobile data, 2 Wi-Fi, 0 none or another kind.
     */
    @Override
    public int getNetworkCoarseType() {
        // A null service throws inside the try and also ends as 0.
        ConnectivityManager manager = (ConnectivityManager) SystemServices.get(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null) {
                return 0;
            }
            // Wi-Fi is checked first, so a network with both transports reports 2.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 2;
            }
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 0;
        } catch (Exception e) {
            // Needs the network-state permission.
            ALLog.d(e);
            return 0;
        }
    }

    /**
     * TelephonyManager.NETWORK_TYPE_* of the data connection; unknown without phone-state
     * permission.
     */
    @Override
    public int getNetworkFineType() {
        try {
            return telephonyManager().getDataNetworkType();
        } catch (Exception e) {
            ALLog.d(e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    @Override
    public String getNetworkOperator() {
        try {
            return telephonyManager().getNetworkOperator();
        } catch (Exception e) {
            ALLog.d(e);
            return null;
        }
    }

    /**
     * TelephonyManager.NETWORK_TYPE_* of voice.
     */
    @Override
    public int getNetworkType() {
        try {
            return telephonyManager().getVoiceNetworkType();
        } catch (Exception e) {
            ALLog.d(e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * Asks the modem for fresh cells (API 29+); older platforms answer with the cells they hold.
     * Either way the result reaches the listeners.
     */
    @Override
    public boolean requestCellUpdate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The executor posts the callback to the work looper, so deliverCells runs there
                // like the PhoneStateListener callbacks. True only means the request was accepted,
                // not that cells have arrived.
                final Handler handler = new Handler(ThreadUtils.orMainLooper(
                        ThreadUtils.getAndroidLooper(AmapContext.getWorkLooper())));
                telephonyManager().requestCellInfoUpdate(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                }, new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(List<CellInfo> cellInfo) {
                        deliverCells(cellInfo);
                    }
                });
            } else {
                List<CellInfo> cells = telephonyManager().getAllCellInfo();
                // A null list delivers nothing and returns false.
                if (cells == null) {
                    return false;
                }
                deliverCells(cells);
            }
            return true;
        } catch (Exception e) {
            ALLog.w("cellprd", "", e);
            return false;
        }
    }

    private static TelephonyManager telephonyManager() {
        // May be null; every caller other than addCellStatusListener calls it inside a try, where
        // the resulting exception becomes the fallback value.
        return (TelephonyManager) SystemServices.get(Context.TELEPHONY_SERVICE);
    }
}
