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
        b_2 config = new b_2();
        a_2.a(new JSONObject("{\"cls\":false,\"cts\":true,\"cnwuss\":1,\"cfup\":false,\"peaktime\":\"7-9\",\"drt\":30,"
                + "\"fcmt\":5000,\"fcmd\":25,\"wifispeed\":80,\"filtercell\":true,\"filtercoll\":true,\"tcmt\":3000,\"tcmd\":12}"), config);
        assertFalse(config.b().d());
        assertTrue(config.c().b());
        assertTrue(config.d().a());
        assertFalse(config.b().f());
        assertEquals("7-9", com.amap.location.a.g.b.c.peakTime);
        assertEquals(30, com.amap.location.a.g.b.c.duration);
        assertEquals(5000L, com.amap.location.a.c.a.a);
        assertEquals(25, com.amap.location.a.c.a.b);
        assertEquals(80, com.amap.location.a.c.a.c);
        assertTrue(com.amap.location.a.c.a.d);
        assertTrue(com.amap.location.a.c.a.e);
        assertEquals(3000L, com.amap.location.a.b.c.a);
        assertEquals(12, com.amap.location.a.b.c.b_3);

        // Missing keys keep their values, except peaktime and drt, which reset.
        a_2.a(new JSONObject("{\"cnwuss\":0}"), config);
        assertFalse(config.d().a());
        assertTrue(config.c().b());
        assertEquals(5000L, com.amap.location.a.c.a.a);
        assertEquals(12, com.amap.location.a.b.c.b_3);
        assertEquals("", com.amap.location.a.g.b.c.peakTime);
        assertEquals(0, com.amap.location.a.g.b.c.duration);
    }
}
