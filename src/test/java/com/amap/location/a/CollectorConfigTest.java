/*
 * Checks that CollectorConfigParser writes JSON keys both into a CollectorConfig and into static
 * settings held by other classes. A second, sparse object then shows that earlier values survive,
 * except for the two that reset.
 */
package com.amap.location.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectorConfigTest {
    @Test
    public void appliesKeysAndKeepsMissingOnes() throws Exception {
        CollectorConfig config = new CollectorConfig();
        // Thirteen keys, each checked by one of the thirteen assertions that follow.
        CollectorConfigParser.parse(new JSONObject("{\"cls\":false,\"cts\":true,\"cnwuss\":1,\"cfup\":false,\"peaktime\":\"7-9\",\"drt\":30,"
                + "\"fcmt\":5000,\"fcmd\":25,\"wifispeed\":80,\"filtercell\":true,\"filtercoll\":true,\"tcmt\":3000,\"tcmd\":12}"), config);
        assertFalse(config.b().d());
        assertTrue(config.c().b());
        assertTrue(config.d().a());
        assertFalse(config.b().f());
        // These settings are static, so they outlive config: they carry over into the second parse
        // and into any later test in the same JVM.
        assertEquals("7-9", com.amap.location.a.g.b.c.peakTime);
        assertEquals(30, com.amap.location.a.g.b.c.duration);
        assertEquals(5000L, com.amap.location.a.c.a.minTime);
        assertEquals(25, com.amap.location.a.c.a.minDistance);
        assertEquals(80, com.amap.location.a.c.a.wifiSpeedLimit);
        assertTrue(com.amap.location.a.c.a.filterCell);
        assertTrue(com.amap.location.a.c.a.filterCollection);
        assertEquals(3000L, com.amap.location.a.b.c.minTime);
        assertEquals(12, com.amap.location.a.b.c.minDistance);

        // Missing keys keep their values, except peaktime and drt, which reset.
        CollectorConfigParser.parse(new JSONObject("{\"cnwuss\":0}"), config);
        // cnwuss changes from 1 to 0 and its flag follows. cts, fcmt and tcmd are absent this time
        // and keep the values from the first parse.
        assertFalse(config.d().a());
        assertTrue(config.c().b());
        assertEquals(5000L, com.amap.location.a.c.a.minTime);
        assertEquals(12, com.amap.location.a.b.c.minDistance);
        assertEquals("", com.amap.location.a.g.b.c.peakTime);
        assertEquals(0, com.amap.location.a.g.b.c.duration);
    }
}
