/*
 * Checks what the NetworkParams getters return in a bare Robolectric run: null for session and
 * spm, the fixed channel "amap7a", and empty strings for dip, taobao id and adiu.
 */
package com.amap.location.fusion.netparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkParamsTest {
    @Test
    public void defaultsWithoutHostClasses() {
        assertNull(NetworkParams.getSession());
        assertNull(NetworkParams.getSpm());
        assertEquals("amap7a", NetworkParams.getAosChannel());
        assertEquals("", NetworkParams.getDip());
        assertEquals("", NetworkParams.getTaobaoId());
        assertEquals("", NetworkParams.getAdiu());
    }
}
