/*
 * Pushes an LTE cell list and then a signal strength through Robolectric's TelephonyManager shadow
 * and checks both reach a cell listener in that order, then checks that the two network type
 * getters read the data and voice types.
 */
package com.amap.location.signal.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.amap.location.signal.AmapSignalTestBase;
import com.amap.location.support.AmapContext;
import com.amap.location.support.signal.cell.AmapCellListener;
import com.amap.location.support.signal.cell.ITelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

public class AmapCellTest extends AmapSignalTestBase {

    @Test
    public void cellsAndSignalStrengthReachListeners() {
        ShadowTelephonyManager platform = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        ITelephonyManager cell = AmapContext.getSignalManager().getTelephony();
        List<Object> got = new ArrayList<>();
        assertTrue(cell.addCellStatusListener(new AmapCellListener() {
            public void onCellInfoChanged(List cells) { got.add(cells); }
            public void onSignalStrengthsChanged(int dbm, int pciMax, int plciMax) {
                got.add(dbm + "/" + pciMax + "/" + plciMax);
            }
            public void onDataConnectionStateChanged() { }
        }, main));
        idle();
        // Drops whatever the registration itself delivered so only the changes below are compared.
        got.clear();

        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00")
                        .setCi(12345).setPci(301).setTac(7).build()).build();
        platform.setAllCellInfo(List.of(lte));
        idle();
        platform.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95).build())).build());
        idle();
        // -95 is the RSRP, not the -70 RSSI; 301 is the registered LTE cell's PCI; nothing here
        // supplies the third value, which arrives as -1.
        assertEquals(List.of(List.of(lte), "-95/301/-1"), got);

        platform.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        platform.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
        // The fine type follows the data network type and the plain type the voice type, so the
        // two are set differently to tell them apart.
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, cell.getNetworkFineType());
        assertEquals(TelephonyManager.NETWORK_TYPE_GSM, cell.getNetworkType());
    }
}
