/*
 * Checks DiagnosticLog against Robolectric's ShadowLog. clean rewrites each spelling of the brand
 * name to "chat" and turns null into "". detail logs at INFO under the caller's tag only while a
 * window opened through Open_im_sdk.setDiagnosticLoggingSeconds is open. error logs at ERROR under
 * "ChatSDK" even with the window closed.
 */
package io.openim.flutter_openim_sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.util.List;
import open_im_sdk.Open_im_sdk;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {
    @After
    public void closeWindow() {
        // Closing the window after each test keeps an open window from leaking into the next one.
        Open_im_sdk.setDiagnosticLoggingSeconds(0);
    }

    @Test
    public void cleanReplacesEveryBrandSpelling() {
        // Case, hyphen and underscore variants are all replaced, and the "-sdk" suffix is kept.
        assertEquals("chat chat chat chat-sdk chat", DiagnosticLog.clean("OpenIM open-im OPEN_IM openim-sdk Open_Im"));
        assertEquals("", DiagnosticLog.clean(null));
    }

    @Test
    public void detailLogsOnlyWhileTheWindowIsOpenAndErrorAlwaysLogs() {
        Open_im_sdk.setDiagnosticLoggingSeconds(0);
        // With the window at 0 seconds, detail writes nothing, not even a cleaned line.
        DiagnosticLog.detail("Probe", "openim hidden");
        assertTrue(ShadowLog.getLogsForTag("Probe").isEmpty());

        Open_im_sdk.setDiagnosticLoggingSeconds(60);
        DiagnosticLog.detail("Probe", "openim shown");
        List<ShadowLog.LogItem> detail = ShadowLog.getLogsForTag("Probe");
        assertEquals(1, detail.size());
        assertEquals(Log.INFO, detail.get(0).type);
        assertEquals("chat shown", detail.get(0).msg);

        Open_im_sdk.setDiagnosticLoggingSeconds(0);
        DiagnosticLog.error("open-im failed");
        List<ShadowLog.LogItem> error = ShadowLog.getLogsForTag("ChatSDK");
        assertEquals(1, error.size());
        assertEquals(Log.ERROR, error.get(0).type);
        assertEquals("chat failed", error.get(0).msg);
    }
}
