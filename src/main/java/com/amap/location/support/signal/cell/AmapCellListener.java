/*
 * Callbacks for cell changes: the cell list, signal strength in dBm with pciMax and plciMax, and
 * data connection changes.
 */
package com.amap.location.support.signal.cell;

import java.util.List;

public interface AmapCellListener {

    void onCellInfoChanged(List cells);

    void onSignalStrengthsChanged(int signalStrengthDbm, int pciMax, int plciMax);

    void onDataConnectionStateChanged();
}
