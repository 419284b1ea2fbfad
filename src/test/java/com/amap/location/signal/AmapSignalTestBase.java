package com.amap.location.signal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.amap.location.device.ContextHolder;
import com.amap.location.signal.provider.*;
import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapLooper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Each test gets a fresh library: the process-wide singletons are dropped, since each test has a
 * new Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AmapSignalTestBase {

    protected Application app;
    protected final AmapLooper main = new AmapLooper(Looper.getMainLooper());

    @Before
    public void freshLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        for (String name : new String[]{"handlerThreadManager", "platformStatus", "signalProvider", "signalManager"}) {
            Field field = AmapContext.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        GnssProxy.getInstance().provider = null;
        WifiProxy.getInstance().provider = null;
        TelephonyProxy.getInstance().provider = null;
        BluetoothProxy.getInstance().provider = null;
        PhoneStatProxy.getInstance().provider = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Lets the work looper hand results on and the main looper deliver them.
     */
    protected static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(AmapContext.getWorkLooper().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
