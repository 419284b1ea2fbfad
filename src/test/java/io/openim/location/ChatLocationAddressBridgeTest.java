/*
 * Drives the location channel of a set-up MainActivity through Dart, with Geocoder shadowed by
 * KnownPlaces so reverse lookups answer from a list each test fills. It covers reverse (name and
 * address, or invalid and unavailable errors) and search, whose places are compared with GCJ-02
 * points converted to WGS-84. It also covers how a pending search is cancelled by a newer search,
 * cancelSearch or activity destruction, and the coordinate range and conversion rules of
 * ChatLocationCoordinates.
 */
package io.openim.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.openim.Dart;
import io.openim.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatLocationAddressBridgeTest.KnownPlaces.class)
public class ChatLocationAddressBridgeTest {
  private static final String CHANNEL = "openim/location-address";

  /** Robolectric's geocoder, answering with the addresses a test lays out. */
  @Implements(Geocoder.class)
  public static class KnownPlaces {
    /**
     * Static so the shadow instance can read it; start replaces it before each test so addresses
     * do not carry over.
     */
    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
      return true;
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
      listener.onGeocode(addresses);
    }
  }

  private ActivityController<MainActivity> controller;
  private Dart dart;

  @Before
  public void start() {
    // setup runs the activity through create, start and resume, so the engine and its channels
    // exist before any call.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    dart = new Dart(controller.get().getFlutterEngine().getDartExecutor());
    KnownPlaces.addresses = new ArrayList<>();
  }

  @Test
  public void reverseAnswersNameAndAddress() {
    Address address = new Address(Locale.CHINA);
    address.setFeatureName("Tiananmen");
    address.setAddressLine(0, "Dongcheng, Beijing");
    KnownPlaces.addresses.add(address);
    assertEquals(Map.of("name", "Tiananmen", "address", "Dongcheng, Beijing"),
        dart.value(CHANNEL, "reverse", Map.of("latitude", 39.9, "longitude", 116.39, "locale", "zh_CN")));
  }

  @Test
  public void reverseRejectsInvalidAndReportsNoAddress() {
    // Latitude 91 is out of range and a missing longitude is invalid too; an empty geocoder answer
    // is unavailable, and so is an address whose only line is blank.
    assertEquals("invalid", dart.call(CHANNEL, "reverse", Map.of("latitude", 91.0, "longitude", 0.0)).errorCode);
    assertEquals("invalid", dart.call(CHANNEL, "reverse", Map.of("latitude", 1.0)).errorCode);
    assertEquals("unavailable", dart.call(CHANNEL, "reverse", Map.of("latitude", 1.0, "longitude", 2.0)).errorCode);
    Address blank = new Address(Locale.US);
    blank.setAddressLine(0, " ");
    KnownPlaces.addresses.add(blank);
    assertEquals("unavailable", dart.call(CHANNEL, "reverse", Map.of("latitude", 1.0, "longitude", 2.0)).errorCode);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void searchFindsPlacesInWgs84() {
    // An empty query browses the categories within 1 km of the centre, nearest first.
    List<Map<String, Object>> near = (List<Map<String, Object>>) dart.value(CHANNEL, "search",
        Map.of("query", "", "latitude", 39.9032, "longitude", 116.3978));
    // Only two places fall inside the 1 km browse, and the list order is the distance order.
    assertEquals(List.of("Tiananmen Square", "Quanjude Roast Duck Qianmen"), names(near));
    Map<String, Object> square = near.get(0);
    assertEquals("P0001", square.get("id"));
    assertEquals("Dongchang'an Street, Dongcheng, Beijing", square.get("address"));
    // The answer's coordinates must equal the WGS-84 conversion of the stored GCJ-02 point to
    // within 1e-9 degrees.
    double[] wgs = ChatLocationCoordinates.gcj02ToWgs84(39.903179, 116.397755);
    assertEquals(wgs[0], (Double) square.get("latitude"), 1e-9);
    assertEquals(wgs[1], (Double) square.get("longitude"), 1e-9);

    // A keyword searches names and addresses within 50 km, or everywhere without a centre.
    assertEquals(List.of("Beijing Railway Station"), names((List<Map<String, Object>>) dart.value(CHANNEL,
        "search", Map.of("query", "Station", "latitude", 39.9032, "longitude", 116.3978))));
    // The lowercase query "railway" still finds two places when no centre is given.
    assertEquals(2, ((List<?>) dart.value(CHANNEL, "search", Map.of("query", "railway"))).size());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void searchMeasuresFromTheWgs84Centre() {
    // 929 m west of the square, both in WGS-84: within the 1 km browse, Quanjude is not.
    double[] square = ChatLocationCoordinates.gcj02ToWgs84(39.903179, 116.397755);
    // Converts 929 m to degrees of longitude at this latitude: about 111320 × cos(39.9°) ≈ 85,400
    // m per degree, so west ≈ 0.0109 degrees.
    double west = 929 / (111320 * Math.cos(Math.toRadians(square[0])));
    assertEquals(List.of("Tiananmen Square"), names((List<Map<String, Object>>) dart.value(CHANNEL, "search",
        Map.of("query", "", "latitude", square[0], "longitude", square[1] - west))));
  }

  @Test
  public void newerSearchCancelSearchAndDisposeCancelThePendingOne() {
    // The raw executor lets answer start a call that is still pending while the next call is made.
    DartExecutor executor = controller.get().getFlutterEngine().getDartExecutor();
    List<String> first = answer(executor, "search");
    // Starting a newer search ends the pending one with a "cancelled" error; the newer one still
    // answers with its single result.
    Dart.Answer second = dart.call(CHANNEL, "search", Map.of("query", "bund"));
    assertEquals(List.of("cancelled"), first);
    assertEquals(1, ((List<?>) second.value).size());

    List<String> pending = answer(executor, "search");
    // cancelSearch itself completes and ends the pending search with "cancelled".
    assertTrue(dart.call(CHANNEL, "cancelSearch", null).done);
    assertEquals(List.of("cancelled"), pending);

    List<String> open = answer(executor, "search");
    // Destroying the activity cancels the open search and unregisters the channel's handler.
    controller.destroy();
    assertEquals(List.of("cancelled"), open);
    assertFalse(executor.hasNativeHandler(CHANNEL));
  }

  @Test
  public void coordinatesRules() {
    // Both ends of each range are valid; just beyond either end, or NaN, is not.
    assertTrue(ChatLocationCoordinates.isValid(-90, 180));
    assertFalse(ChatLocationCoordinates.isValid(90.0001, 0));
    assertFalse(ChatLocationCoordinates.isValid(0, -180.0001));
    assertFalse(ChatLocationCoordinates.isValid(Double.NaN, 0));
    // GCJ-02 shifts only points in mainland China, by a few hundred metres.
    assertArrayEquals(new double[] {48.8584, 2.2945}, ChatLocationCoordinates.gcj02ToWgs84(48.8584, 2.2945), 0);
    double[] wgs = ChatLocationCoordinates.gcj02ToWgs84(31.2400, 121.4900);
    // The expected shift here is about +0.0019 degrees of latitude and -0.0045 of longitude, each
    // within 0.0005.
    assertEquals(31.2400 + 0.0019, wgs[0], 0.0005);
    assertEquals(121.4900 - 0.0045, wgs[1], 0.0005);
  }

  /**
   * Keeps the answer's order, so the assertions check ranking as well as membership.
   */
  private static List<String> names(List<Map<String, Object>> places) {
    List<String> names = new ArrayList<>();
    for (Map<String, Object> place : places) names.add((String) place.get("name"));
    return names;
  }

  /** Starts a call without waiting, collecting the error codes it gets. */
  private static List<String> answer(DartExecutor executor, String method) {
    // success and notImplemented are recorded as markers too, so an unexpected outcome shows up in
    // the assertion; every call made here searches for "square".
    List<String> errors = new ArrayList<>();
    executor.invokeNative(CHANNEL, method, Map.of("query", "square"), new MethodChannel.Result() {
      @Override public void success(Object result) {
        errors.add("success");
      }

      @Override public void error(String code, String message, Object details) {
        errors.add(code);
      }

      @Override public void notImplemented() {
        errors.add("notImplemented");
      }
    });
    return errors;
  }
}
