/*
 * Calls the "openim/qlck" channel of a freshly set-up MainActivity through Dart. It checks status,
 * proxyNode, clientIp, host resolution, the error for an unresolvable host, and notImplemented for
 * an unknown method. JUnit creates a new instance per test, so each test gets its own activity
 * through the dart field.
 */
package io.openim.qlck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.openim.Dart;
import io.openim.MainActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QlckChannelTest {
  private final Dart dart = new Dart(
      Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor());

  @Test
  public void answersFromAppVestAfterStart() throws Exception {
    // After setup, status reports initialized with code 0, and proxyNode is the loopback address.
    assertEquals(Map.of("initialized", true, "code", 0), dart.value("openim/qlck", "status", null));
    assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), dart.value("openim/qlck", "proxyNode", null));
    // Gathers every address of this machine, loopback included, because which one clientIp reports
    // depends on the host's interfaces.
    Set<String> own = new HashSet<>();
    own.add(InetAddress.getLoopbackAddress().getHostAddress());
    for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress address : Collections.list(nif.getInetAddresses())) own.add(address.getHostAddress());
    }
    String client = (String) dart.value("openim/qlck", "clientIp", null);
    assertTrue(client, own.contains(client));
    assertEquals(Map.of("ip", "127.0.0.1", "port", 8443),
        dart.value("openim/qlck", "resolve", Map.of("host", "localhost", "port", 8443)));
  }

  @Test
  public void unresolvableHostAndUnknownMethod() {
    // A malformed address literal fails in the resolver itself, with no lookup leaving the machine.
    Dart.Answer answer = dart.call("openim/qlck", "resolve", Map.of("host", "[::1", "port", 8443));
    assertEquals("resolve failed", answer.errorMessage);
    // A method the channel does not know is answered as not implemented, not as an error.
    assertTrue(dart.call("openim/qlck", "restart", null).notImplemented);
  }
}
