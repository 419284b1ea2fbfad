/*
 * Checks that MainActivity reports system state to Dart through its engine's executor. The
 * keyboard inset is sent in density-independent pixels on the keyboard target channel. The process
 * exit history is answered on the diagnostics channel. Each test builds its own activity, feeds it
 * window insets or exit records, and then reads back what native code sent or answered.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class BridgeSystemTest {
  /**
   * The channel whose "target" method calls carry the keyboard inset.
   */
  private static final String KEYBOARD = "openim/chat_keyboard_target";

  /**
   * Only the IME type is set, as a bottom edge of bottomPx pixels, so every other inset type stays
   * zero.
   */
  private static WindowInsets ime(int bottomPx) {
    return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottomPx)).build();
  }

  /**
   * At 420 dpi the density is 420 / 160 = 2.625, so the 840 px inset below is sent as 840 / 2.625
   * = 320.0 dp.
   */
  @Test
  @Config(qualifiers = "420dpi")
  public void imeInsetReachesDartInDpUntilDisposed() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Dart dart = new Dart(controller.get().getFlutterEngine().getDartExecutor());
    ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
    // The first child of the decor view must be a plain View, not a subclass. The test uses it as
    // the probe whose detachment it checks after destroy.
    View probe = decor.getChildAt(0);
    assertSame(View.class, probe.getClass());

    decor.dispatchApplyWindowInsets(ime(840));
    // Only the last entry is checked, since earlier dispatches during setup may already have sent
    // values on this channel.
    List<DartExecutor.Sent> sent = dart.sent(KEYBOARD);
    assertEquals("target", sent.get(sent.size() - 1).call.method);
    assertEquals(320.0, (Double) sent.get(sent.size() - 1).call.arguments, 1e-9);

    // After destroy the probe must have no parent. A further inset dispatch of 500 px must add
    // nothing, so the count stays equal to the earlier list's size.
    controller.pause().stop().destroy();
    assertNull(probe.getParent());
    decor.dispatchApplyWindowInsets(ime(500));
    assertEquals(sent.size(), dart.sent(KEYBOARD).size());
  }

  @Test
  @Config(qualifiers = "420dpi")
  public void legacyTargetReportsTheImeInsetWithoutTheNavigationBar() {
    // The target SDK is lowered to API 34 before the activity is built so the bridge reads it at
    // setup. The reported value is then the IME inset less the navigation bar: (972 - 132) / 2.625
    // = 840 / 2.625 = 320 dp.
    RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 972))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 132)).build());
    List<DartExecutor.Sent> sent = new Dart(activity.getFlutterEngine().getDartExecutor()).sent(KEYBOARD);
    assertEquals(320.0, (Double) sent.get(sent.size() - 1).call.arguments, 1e-9);
  }

  @Test
  public void exitHistoryReportsDeviceAndPlatformRecords() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ActivityManager manager = activity.getSystemService(ActivityManager.class);
    // The platform lists the newest exit first.
    shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setProcessName("chat.chat99.chatpro:push").setPid(4200).setTimestamp(1000)
        .setReason(ApplicationExitInfo.REASON_FREEZER).setStatus(9).build());
    // This record is newer (timestamp 2000) and added second, yet it must come back first as
    // exits.get(0), since the answer keeps the platform's order.
    shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setProcessName("chat.chat99.chatpro").setPid(4100).setTimestamp(2000)
        .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setRss(90_000).setPss(60_000).build());

    Map<?, ?> history = (Map<?, ?>) new Dart(activity.getFlutterEngine().getDartExecutor())
        .value("openim/process_diagnostics", "exitHistory", null);
    // The answer map carries a schema number of 1, device fields equal to the Build values, and a
    // supported flag of true.
    assertEquals(1, history.get("schema"));
    assertEquals(Arrays.asList(Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, true),
        Arrays.asList(history.get("sdkInt"), history.get("manufacturer"), history.get("model"), history.get("supported")));
    List<?> exits = (List<?>) history.get("exits");
    assertEquals(2, exits.size());
    Map<?, ?> main = (Map<?, ?>) exits.get(0);
    // Memory sizes come back as Long values, hence 90_000L and 60_000L. The record named without
    // the ":push" suffix is the one marked as the main process.
    assertEquals(Arrays.asList(4100, true, "low_memory", 90_000L, 60_000L), Arrays.asList(
        main.get("pid"), main.get("mainProcess"), main.get("reasonName"), main.get("rssKiB"), main.get("pssKiB")));
    Map<?, ?> push = (Map<?, ?>) exits.get(1);
    // REASON_FREEZER keeps its raw reason code but is named "unknown", and the status of 9 passes
    // through unchanged.
    assertEquals(Arrays.asList(false, ApplicationExitInfo.REASON_FREEZER, "unknown", 9), Arrays.asList(
        push.get("mainProcess"), push.get("reason"), push.get("reasonName"), push.get("status")));
  }
}
