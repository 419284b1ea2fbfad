package com.amap.location.support.signal.cell;

import com.amap.location.support.handler.AmapLooper;

import java.util.List;

public interface ITelephonyManager {

    boolean addCellStatusListener(AmapCellListener listener, AmapLooper looper);

    boolean removeCellStatusListener(AmapCellListener listener);

    /**
     * The cells last reported, as android.telephony.CellInfo.
     */
    List getCellList();

    /**
     * 0 none or unknown, 1 mobile data, 2 Wi-Fi.
     */
    int getNetworkCoarseType();

    /**
     * The TelephonyManager network type of the data connection.
     */
    int getNetworkFineType();

    String getNetworkOperator();

    /**
     * The TelephonyManager network type of voice.
     */
    int getNetworkType();

    boolean requestCellUpdate();
}
