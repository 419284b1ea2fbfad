/*
 * Exercises four runtime rules under Robolectric. RuntimeConfiguration.matches compares two JSON
 * configuration texts. RawMessageBatch cuts a JSON array text into raw object substrings and packs
 * them into chunks bounded by message count and UTF-8 bytes. NativeIMRuntime turns a batch into
 * messageBatchV1 events only once Flutter is attached and a configuration has been accepted.
 * GroupEventBatchQueue hands out one flight at a time through a posted runnable, and the next
 * flight waits for that flight's ack. Each test builds its own objects, so no state passes between
 * tests.
 */
package io.openim.flutter_openim_sdk.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.openim.flutter_openim_sdk.runtime.batch.RawMessageBatch;
import io.openim.flutter_openim_sdk.runtime.group.GroupEventBatchQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the IM runtime rests on: configuration matching, message batches and group event flights. */
@RunWith(RobolectricTestRunner.class)
public class IMRuntimeRulesTest {
  @Test
  public void configurationsMatchOnTheCoreKeysOnly() {
    String current = "{\"platformID\":2,\"apiAddr\":\"http://a\",\"wsAddr\":\"ws://a\",\"logLevel\":5}";
    // Keys are reordered, platformID is the string "2" and logLevel differs, yet this still
    // matches, so none of these three differences counts.
    assertTrue(RuntimeConfiguration.matches(current, "{\"wsAddr\":\"ws://a\",\"apiAddr\":\"http://a\",\"platformID\":\"2\",\"logLevel\":6}"));
    assertFalse(RuntimeConfiguration.matches(current, current.replace("http://a", "http://b")));
    // A key present on only one side, here dataDir, breaks the match even though every shared key
    // is equal.
    assertFalse(RuntimeConfiguration.matches(current, current.replace("}", ",\"dataDir\":\"/d\"}")));
    // Unparseable text yields false rather than an exception.
    assertFalse(RuntimeConfiguration.matches(current, "not json"));
  }

  @Test
  public void batchesSplitIntoRawObjects() {
    // The first object's string value holds "}]", an escaped quote and "{", none of which may end
    // the object; whitespace around and between the elements is dropped, and each element comes
    // back as its exact source text.
    assertEquals(List.of("{\"a\":\"}]\\\"{\"}", "{\"b\":[1,{\"c\":[]}]}"),
        RawMessageBatch.messages(" [ {\"a\":\"}]\\\"{\"} ,{\"b\":[1,{\"c\":[]}]} ] "));
    assertEquals(List.of(), RawMessageBatch.messages("[]"));
    // In order: a bare object instead of an array, a trailing comma, a non-object element, two
    // objects with no comma, a mismatched bracket, an unterminated string, and trailing text after
    // the array.
    for (String bad : new String[] {"{}", "[{},]", "[1]", "[{}{}]", "[{]}]", "[{\"a\":\"]", "[{}] x"}) {
      try {
        RawMessageBatch.messages(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        // rejected
      }
    }
  }

  @Test
  public void chunksKeepCountAndUtf8ByteLimits() {
    // With at most 2 messages per chunk and room to spare in bytes, five messages split into
    // chunks of 2, 2 and 1.
    List<RawMessageBatch.Chunk> byCount = RawMessageBatch.chunks(List.of("{}", "{}", "{}", "{}", "{}"), 2, 100);
    assertEquals(List.of(2, 2, 1), List.of(byCount.get(0).count, byCount.get(1).count, byCount.get(2).count));
    // "[{},{}]" is exactly 7 bytes; "é" takes two of them.
    assertEquals(2, RawMessageBatch.chunks(List.of("{}", "{}", "{}"), 9, 7).get(0).count);
    // The first message is 8 bytes and its brackets make 10; adding ",{}" would give 13, above 12,
    // so "{}" starts a new 4-byte chunk "[{}]". The byte count therefore includes brackets and
    // commas.
    List<RawMessageBatch.Chunk> utf8 = RawMessageBatch.chunks(List.of("{\"é\":1}", "{}"), 9, 12);
    assertEquals(List.of(10, 4), List.of(utf8.get(0).bytes, utf8.get(1).bytes));
    // The long object needs 21 bytes with brackets, over the limit of 8, so it gets a chunk of its
    // own flagged oversized instead of being rejected; the "{}" before and after it each get their
    // own chunk.
    List<RawMessageBatch.Chunk> big = RawMessageBatch.chunks(List.of("{}", "{\"long\":\"xxxxxxxx\"}", "{}"), 9, 8);
    assertEquals(3, big.size());
    assertTrue(big.get(1).oversized);
    assertFalse(big.get(2).oversized);
    try {
      // A count limit of 0 is rejected, since a chunk must hold at least one message.
      RawMessageBatch.chunks(List.of("{}"), 0, 100);
      fail();
    } catch (IllegalArgumentException expected) {
      // a chunk holds at least one message
    }
  }

  @Test
  public void messageBatchSessionsFollowTheAcceptedLimits() {
    // Runnable::run makes any task handed over run at once on the test thread, so events are in
    // seen before the assertions read it.
    NativeIMRuntime runtime = new NativeIMRuntime(null, Runnable::run, message -> {});
    List<String> seen = new ArrayList<>();
    // Each event is recorded as its type, followed by deliveryId/messageCount when the data
    // carries a delivery id.
    NativeIMRuntime.EventSink sink = (channel, event) -> {
      Map<?, ?> data = (Map<?, ?>) event.get("data");
      seen.add(event.get("type") + (data.containsKey("deliveryId") ? " " + data.get("deliveryId") + "/" + data.get("messageCount") : ""));
    };
    // Before attachFlutter, configuration is refused and returns null.
    assertNull(runtime.configureMessageBatches(sink, 1, "e", 2, 1024));
    runtime.attachFlutter(sink);
    // These three calls are refused as well: version 2, an empty account epoch, and a byte limit
    // one above 256 KiB.
    assertNull(runtime.configureMessageBatches(sink, 2, "e", 2, 1024));
    assertNull(runtime.configureMessageBatches(sink, 1, "", 2, 1024));
    assertNull(runtime.configureMessageBatches(sink, 1, "e", 2, 256 * 1024 + 1));
    // With no accepted configuration, the batch falls back to one plain onRecvNewMessage event per
    // message.
    runtime.emitRawBatch("onRecvNewMessage", "[{},{}]", 0);
    assertEquals(List.of("onRecvNewMessage", "onRecvNewMessage"), seen);

    seen.clear();
    assertEquals("e", ((Map<?, ?>) runtime.configureMessageBatches(sink, 1, "e", 2, 20)).get("accountEpoch"));
    // With limits of 2 messages and 20 bytes, the first chunk "[{},{}]" is delivery e:0 and the
    // third "{}" becomes e:1. The long object needs 25 bytes, so it is sent as a plain
    // onRecvNewMessage event without using a delivery id. The last "{}" becomes e:2.
    runtime.emitRawBatch("onRecvNewMessage", "[{},{},{},{\"long\":\"xxxxxxxxxxxx\"},{}]", 0);
    runtime.emitRawBatch("onRecvNewMessage", "[{}]", 1);
    // The expected list holds only the four deliveries of the first batch, so the second call,
    // whose last argument is 1, adds no event here.
    assertEquals(List.of("messageBatchV1 e:0/2", "messageBatchV1 e:1/1", "onRecvNewMessage", "messageBatchV1 e:2/1"), seen);
  }

  @Test
  public void groupFlightsAreOrderedContiguousAndOneAtATime() {
    List<Runnable> posted = new ArrayList<>();
    List<String> flights = new ArrayList<>();
    List<Runnable> acks = new ArrayList<>();
    // Each flight is recorded as "batch" or "one" (from the member flag) followed by its event
    // data, and its ack is stored for the test to run by hand.
    GroupEventBatchQueue queue = new GroupEventBatchQueue(posted::add, () -> false, (events, member, session, ack) -> {
      StringBuilder flight = new StringBuilder(member ? "batch" : "one");
      for (GroupEventBatchQueue.Event event : events) flight.append(' ').append(event.data);
      flights.add(flight.toString());
      acks.add(ack);
    }, message -> {}, 16, 1 << 20, 2);
    queue.reset(5, true);
    // An event for session 4 is refused after reset to session 5.
    assertFalse(queue.enqueue("onGroupMemberAdded", "x", 4));
    for (String data : new String[] {"a", "b", "c"}) queue.enqueue("onGroupMemberAdded", data, 5);
    queue.enqueue("onGroupInfoChanged", "d", 5);
    queue.enqueue("onGroupMemberDeleted", "e", 5);
    // Each round there is exactly one posted task, and running it posts nothing further until the
    // ack runs. The ack runs twice, and the next round still sees exactly one task, so a repeated
    // ack does not advance the queue twice.
    for (int step = 0; step < 4; step++) {
      assertEquals(1, posted.size());
      posted.remove(0).run();
      assertTrue(posted.isEmpty());
      acks.get(step).run();
      acks.get(step).run();
    }
    // Member events share a flight up to two at a time: "c" goes alone because the next event is a
    // different kind. The info change is delivered by itself with the member flag false.
    assertEquals(List.of("batch a b", "batch c", "one d", "batch e"), flights);

    queue.enqueue("onGroupMemberAdded", "f", 5);
    // After retire, new events are refused, and the task already posted for "f" delivers nothing
    // when it runs.
    queue.retire();
    assertFalse(queue.enqueue("onGroupMemberAdded", "g", 5));
    posted.remove(0).run();
    assertEquals(4, flights.size());
  }

  @Test
  public void fullQueueOnTheMainThreadDeliversInsteadOfBlocking() {
    List<Runnable> posted = new ArrayList<>();
    List<String> delivered = new ArrayList<>();
    List<Runnable> acks = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    // Here the second supplier answers true and the fifth argument is 1, so a single queued event
    // fills the queue.
    GroupEventBatchQueue queue = new GroupEventBatchQueue(posted::add, () -> true, (events, member, session, ack) -> {
      for (GroupEventBatchQueue.Event event : events) delivered.add(event.data);
      acks.add(ack);
    }, warnings::add, 1, 1 << 20, 4);
    queue.reset(1, false);
    assertTrue(queue.enqueue("onGroupMemberAdded", "a", 1));
    // Enqueuing into the full queue still succeeds: "a" is delivered at once, before any posted
    // task runs, and one warning is logged.
    assertTrue(queue.enqueue("onGroupMemberAdded", "b", 1));
    assertEquals(List.of("a"), delivered);
    assertEquals(1, warnings.size());
    posted.remove(0).run();
    acks.get(0).run();
    // Only after the posted task runs and the ack for "a" runs does the next posted task deliver
    // "b", so order is kept.
    posted.remove(0).run();
    assertEquals(List.of("a", "b"), delivered);
  }
}
