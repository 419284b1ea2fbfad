/*
 * Wraps a GroupEventBatchQueue. enqueue stamps each event with the current registration snapshot,
 * and the queue's delivery callback hands every event to NativeDelivery before building per-sink
 * maps and calling each sink with a Receipt. The queue flight is acknowledged only after all of
 * its receipts have run, so a sink that delays its acknowledgement holds back later group events.
 * Receipts are tracked per registration under lock, so replacing or detaching a sink, or resetting
 * or retiring the bridge, runs its outstanding receipts. The generation supplier is compared with
 * the flight's session throughout, and delivery stops once they differ.
 */
package io.openim.flutter_openim_sdk.runtime.group;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Fans group events out to native delivery and registered sinks through a bounded
 * queue, tracking one delivery receipt per outbound event.
 */
public final class GroupEventBridge {

    public interface Sink {
        void onEvent(String channel, Map<String, Object> event);

        default void onEventWithAcknowledgement(
                String channel,
                Map<String, Object> event,
                Runnable acknowledge
        ) {
            // The acknowledgement runs even if onEvent throws, so the flight is still released.
            try { onEvent(channel, event); } finally { acknowledge.run(); }
        }
    }

    public interface NativeDelivery {
        void deliver(Map<String, Object> event, long session);
    }

    public static final class Registration {
        /**
         * deliver treats a cleared reference as a recipient that did not accept.
         */
        final WeakReference<Sink> sink;
        /**
         * When non-null, copied into each envelope sent to this sink as groupEventEpoch.
         */
        final Long epoch;
        final boolean batches;

        public Registration(Sink sink, Long epoch, boolean batches) {
            this.sink = new WeakReference<>(sink);
            this.epoch = epoch;
            this.batches = batches;
        }
    }

    /** Immutable view of the registrations at the time an event was enqueued. */
    public static final class Snapshot {
        /**
         * Registration has no equals override, so deliver matches snapshot entries by identity. A
         * sink reconfigured after an event was enqueued has a new Registration and does not
         * receive that event.
         */
        final List<Registration> registrations;

        public Snapshot(List<Registration> registrations) {
            this.registrations = Collections.unmodifiableList(registrations);
        }
    }

    private final Object lock = new Object();
    /**
     * Insertion order is kept, and re-putting an existing sink keeps its place, so sinks are
     * visited in first-attach order.
     */
    private final Map<Sink, Registration> registrations = new LinkedHashMap<>();
    private final Map<Registration, Set<Receipt>> receipts = new HashMap<>();
    /**
     * Volatile, so enqueue reads the latest snapshot without taking lock.
     */
    private volatile Snapshot recipients = new Snapshot(Collections.emptyList());
    private final GroupEventBatchQueue queue;
    private final LongSupplier generation;
    private final NativeDelivery nativeDelivery;
    private final Consumer<String> diagnostic;

    public GroupEventBridge(
            Consumer<Runnable> post,
            BooleanSupplier isMainThread,
            LongSupplier generation,
            NativeDelivery nativeDelivery,
            Consumer<String> diagnostic
    ) {
        this.generation = generation;
        this.nativeDelivery = nativeDelivery;
        this.diagnostic = diagnostic;
        this.queue = new GroupEventBatchQueue(
                post,
                isMainThread,
                this::deliver,
                diagnostic
        );
    }

    public void reset(long session) {
        // Batching is re-enabled on every reset. The queue epoch is bumped before receipts are
        // released, so their acknowledgements reach the queue as stale and are ignored.
        queue.reset(session, true);
        releaseReceipts(null);
    }

    public void retire() {
        queue.retire();
        releaseReceipts(null);
    }

    public boolean isActive() {
        return queue.isActive();
    }

    public void attach(Sink sink) {
        // A plainly attached sink gets per-event envelopes without an epoch.
        configure(sink, null, Boolean.FALSE);
    }

    /**
     * A null batches keeps the previous choice, which is false for a new sink.
     */
    public void configure(Sink sink, Long epoch, Boolean batches) {
        Registration old;
        synchronized (lock) {
            old = registrations.get(sink);
            Registration next = new Registration(
                    sink,
                    epoch,
                    batches != null ? batches : old != null && old.batches
            );
            registrations.put(sink, next);
            recipients = new Snapshot(new ArrayList<>(registrations.values()));
        }
        // Receipts issued to the replaced registration run at once so the queue is not left
        // waiting on them.
        if (old != null) releaseReceipts(old);
    }

    public void detach(Sink sink) {
        Registration removed;
        synchronized (lock) {
            removed = registrations.remove(sink);
            recipients = new Snapshot(new ArrayList<>(registrations.values()));
        }
        if (removed != null) releaseReceipts(removed);
    }

    public void enqueue(String type, String data, long session) {
        // The queue's boolean result, false when inactive or for another session, is discarded.
        queue.enqueue(type, data, session, recipients);
    }

    private void deliver(
            List<GroupEventBatchQueue.Event> events,
            boolean memberBatch,
            long session,
            Runnable acknowledge
    ) {
        for (GroupEventBatchQueue.Event event : events) {
            // Checked before each native delivery. On a generation change the flight is
            // acknowledged, and the remaining events reach neither native delivery nor sinks.
            if (generation.getAsLong() != session) {
                acknowledge.run();
                return;
            }
            nativeDelivery.deliver(event(event.type, event.data), session);
        }
        if (generation.getAsLong() != session) {
            acknowledge.run();
            return;
        }
        List<Outbound> outbound = new ArrayList<>();
        // A sink gets an event only if it was registered with the same Registration both when the
        // event was enqueued and now.
        for (Registration registration : recipients.registrations) {
            List<GroupEventBatchQueue.Event> matched = new ArrayList<>();
            for (GroupEventBatchQueue.Event event : events) {
                if (event.recipients instanceof Snapshot
                        && ((Snapshot) event.recipients).registrations.contains(registration)) {
                    matched.add(event);
                }
            }
            if (matched.isEmpty()) continue;
            // A batching sink gets one envelope whose data is the list of plain event maps; the
            // epoch appears only on the outer envelope.
            if (memberBatch && registration.batches) {
                List<Map<String, Object>> payloads = new ArrayList<>(matched.size());
                for (GroupEventBatchQueue.Event event : matched) {
                    payloads.add(event(event.type, event.data));
                }
                outbound.add(new Outbound(
                        registration,
                        envelope("onGroupMemberEventsBatch", payloads, registration.epoch)
                ));
            } else {
                for (GroupEventBatchQueue.Event event : matched) {
                    outbound.add(new Outbound(
                            registration,
                            envelope(event.type, event.data, registration.epoch)
                    ));
                }
            }
        }
        if (outbound.isEmpty()) {
            acknowledge.run();
            return;
        }
        // Counts outbound items, and the last receipt to run acknowledges the flight. For example,
        // a batching sink with one envelope plus a plain sink with three per-event envelopes gives
        // 4.
        AtomicInteger remaining = new AtomicInteger(outbound.size());
        for (Outbound item : outbound) {
            Registration registration = item.registration;
            Sink sink = registration.sink.get();
            Receipt receipt = new Receipt(registration, () -> {
                if (remaining.decrementAndGet() == 0) acknowledge.run();
            });
            boolean accepted;
            synchronized (lock) {
                // Rechecked under lock: the sink is still reachable, the generation is unchanged
                // and the registration is still current. Otherwise the receipt runs at once to
                // count down.
                accepted = sink != null
                        && generation.getAsLong() == session
                        && registrations.get(sink) == registration;
                if (accepted) {
                    // Recorded before the sink is called, so a concurrent detach or reset can
                    // release it.
                    receipts.computeIfAbsent(registration, ignored -> new HashSet<>()).add(receipt);
                }
            }
            if (!accepted) {
                receipt.run();
                continue;
            }
            try {
                sink.onEventWithAcknowledgement("groupListener", item.event, receipt);
            } catch (RuntimeException failure) {
                diagnostic.accept("Group event consumer failed: " + failure.getClass().getSimpleName());
                // If the sink already ran the receipt before throwing, the completed flag makes
                // this call a no-op.
                receipt.run();
            }
        }
    }

    private static Map<String, Object> event(String type, Object data) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        if (data != null) event.put("data", data);
        return event;
    }

    private static Map<String, Object> envelope(
            String type,
            Object data,
            Long epoch
    ) {
        Map<String, Object> event = event(type, data);
        if (epoch != null) event.put("groupEventEpoch", epoch);
        return event;
    }

    /**
     * A null registration releases every receipt. The collected receipts run after lock is
     * released, so the queue acknowledgement is not made while holding it.
     */
    private void releaseReceipts(Registration registration) {
        List<Receipt> released = new ArrayList<>();
        synchronized (lock) {
            if (registration == null) {
                for (Set<Receipt> entries : receipts.values()) released.addAll(entries);
                receipts.clear();
            } else {
                Set<Receipt> entries = receipts.remove(registration);
                if (entries != null) released.addAll(entries);
            }
        }
        for (Receipt receipt : released) receipt.run();
    }

    /** Acknowledges one outbound event at most once and drops it from the pending receipts. */
    public final class Receipt implements Runnable {
        final Registration registration;
        final Runnable acknowledge;
        final AtomicBoolean completed = new AtomicBoolean();

        public Receipt(Registration registration, Runnable acknowledge) {
            this.registration = registration;
            this.acknowledge = acknowledge;
        }

        @Override
        public void run() {
            // Run from the sink, a failure path or a release, a receipt counts down exactly once.
            if (!completed.compareAndSet(false, true)) return;
            synchronized (lock) {
                Set<Receipt> entries = receipts.get(registration);
                if (entries != null) {
                    entries.remove(this);
                    if (entries.isEmpty()) receipts.remove(registration);
                }
            }
            acknowledge.run();
        }
    }

    public static final class Outbound {
        final Registration registration;
        final Map<String, Object> event;

        public Outbound(Registration registration, Map<String, Object> event) {
            this.registration = registration;
            this.event = event;
        }
    }
}
