/*
 * Passes group events to a Delivery in order: enqueue appends to a bounded pending deque and, when
 * nothing is in flight or scheduled, posts pump through the supplied executor. pump takes a flight
 * and hands it to Delivery, and the acknowledge callback removes it and posts the next pump. reset
 * and retire bump epoch, so pumps and acknowledgements from earlier epochs are ignored. Producers
 * off the main thread wait on this monitor when capacity runs out; notifyAll wakes them when a
 * flight is taken, acknowledged or dropped. On the main thread, the producer takes and sends a
 * flight itself instead of waiting.
 */
package io.openim.flutter_openim_sdk.runtime.group;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Owns ordered, contiguous, bounded member-event batches for one runtime. */
public final class GroupEventBatchQueue {
    public static final int MAX_QUEUED = 512;
    public static final long MAX_QUEUED_BYTES = 1024L * 1024L;
    public static final int MAX_BATCH = 64;

    public static final class Event {
        public final String type;
        public final String data;
        /**
         * Opaque to the queue; it is carried untouched for the Delivery to read.
         */
        final Object recipients;
        final long bytes;

        public Event(String type, String data) {
            this(type, data, null);
        }

        public Event(String type, String data, Object recipients) {
            this.type = type;
            this.data = data;
            this.recipients = recipients;
            // A size estimate of two bytes per char plus 64: type "onGroupMemberAdded" (18 chars)
            // with 100 chars of data counts as 118*2+64 = 300.
            long total = type.length() + (data == null ? 0 : data.length());
            bytes = total * 2L + 64L;
        }

        /**
         * Only events passing this test can share a multi-event flight.
         */
        public boolean isMember() {
            return "onGroupMemberAdded".equals(type)
                    || "onGroupMemberDeleted".equals(type)
                    || "onGroupMemberInfoChanged".equals(type);
        }
    }

    public static final class Flight {
        final List<Event> events;
        final boolean memberBatch;
        /**
         * session, epoch and id are captured when the flight is taken, so send and acknowledge can
         * tell whether a reset or retire happened since.
         */
        final long session;
        final long epoch;
        final long id;

        public Flight(List<Event> events, boolean memberBatch, long session, long epoch, long id) {
            this.events = events;
            this.memberBatch = memberBatch;
            this.session = session;
            this.epoch = epoch;
            this.id = id;
        }
    }

    public interface Delivery {
        /**
         * acknowledge must run before another pump is posted. Until then inFlight stays non-empty,
         * pending fills, and producers off the main thread block.
         */
        void deliver(List<Event> events, boolean memberBatch, long session, Runnable acknowledge);
    }

    private final Consumer<Runnable> post;
    private final BooleanSupplier isMainThread;
    private final Delivery delivery;
    private final Consumer<String> diagnostic;
    private final ArrayDeque<Event> pending = new ArrayDeque<>();
    /**
     * pump starts a flight only when this set is empty, but the main-thread fallback adds flights
     * regardless.
     */
    private final Set<Long> inFlight = new HashSet<>();
    private final int maxQueued;
    private final long maxBytes;
    private final int maxBatch;
    private long bytes;
    private long epoch;
    private long sequence;
    private long session;
    /**
     * False until the first reset and after retire; enqueue then returns false.
     */
    private boolean active;
    private boolean batching;
    private boolean scheduled;
    /**
     * Cleared by reset but not by retire; it counts fallback flights since the last reset.
     */
    private long mainFallbackBatches;

    public GroupEventBatchQueue(
            Consumer<Runnable> post,
            BooleanSupplier isMainThread,
            Delivery delivery,
            Consumer<String> diagnostic
    ) {
        this(post, isMainThread, delivery, diagnostic, MAX_QUEUED, MAX_QUEUED_BYTES, MAX_BATCH);
    }

    public GroupEventBatchQueue(
            Consumer<Runnable> post,
            BooleanSupplier isMainThread,
            Delivery delivery,
            Consumer<String> diagnostic,
            int maxQueued,
            long maxBytes,
            int maxBatch
    ) {
        if (maxQueued < 1 || maxBytes < 1 || maxBatch < 1) {
            throw new IllegalArgumentException();
        }
        this.post = post;
        this.isMainThread = isMainThread;
        this.delivery = delivery;
        this.diagnostic = diagnostic;
        this.maxQueued = maxQueued;
        this.maxBytes = maxBytes;
        this.maxBatch = maxBatch;
    }

    /**
     * Pending events are dropped undelivered. notifyAll wakes blocked producers so they recheck
     * the session and return false if theirs no longer matches.
     */
    public synchronized void reset(long session, boolean batching) {
        this.session = session;
        this.batching = batching;
        active = true;
        epoch++;
        pending.clear();
        inFlight.clear();
        bytes = 0;
        mainFallbackBatches = 0;
        scheduled = false;
        notifyAll();
    }

    public synchronized void retire() {
        active = false;
        epoch++;
        pending.clear();
        inFlight.clear();
        bytes = 0;
        scheduled = false;
        notifyAll();
    }

    public synchronized void setBatching(boolean enabled) {
        batching = enabled;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * recipients is null here, which GroupEventBridge.deliver matches to no sink.
     */
    public boolean enqueue(String type, String data, long eventSession) {
        return enqueue(type, data, eventSession, null);
    }

    public boolean enqueue(String type, String data, long eventSession, Object recipients) {
        Event event = new Event(type, data, recipients);
        boolean interrupted = false;
        try {
            while (true) {
                Flight fallback = null;
                boolean warn = false;
                boolean schedule = false;
                long scheduleEpoch = 0;
                synchronized (this) {
                    // Also the exit for producers woken after a reset to another session or a
                    // retire.
                    if (!active || session != eventSession) return false;
                    if (hasCapacity(event)) {
                        pending.addLast(event);
                        bytes += event.bytes;
                        // Only the first enqueue after an idle period posts a pump. Later events
                        // rely on acknowledge posting the next one.
                        schedule = inFlight.isEmpty() && !scheduled;
                        if (schedule) {
                            scheduled = true;
                            scheduleEpoch = epoch;
                        }
                    } else if (isMainThread.getAsBoolean()) {
                        // The main thread must not block; drain one flight synchronously instead.
                        fallback = takeFlight();
                        // The diagnostic is emitted only for the first fallback since reset.
                        warn = ++mainFallbackBatches == 1;
                    } else {
                        // Woken by notifyAll in takeFlight, acknowledge, reset or retire. An
                        // interrupt is remembered and restored in the finally block, and the loop
                        // keeps retrying rather than dropping the event.
                        try { wait(); } catch (InterruptedException cause) { interrupted = true; }
                        continue;
                    }
                }
                if (fallback != null) {
                    if (warn) diagnostic.accept("Group callback on main thread; using ordered non-blocking fallback");
                    send(fallback);
                    // After the fallback flight is sent, the loop retries this event, which may
                    // now fit.
                    continue;
                }
                if (schedule) {
                    long captured = scheduleEpoch;
                    // Posted outside the monitor, with the epoch captured, so a pump from before a
                    // reset does nothing.
                    post.accept(() -> pump(captured));
                }
                return true;
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private boolean hasCapacity(Event event) {
        // An empty queue accepts any event, so one larger than maxBytes is not refused forever;
        // the count limit still applies. For example, with maxBytes 1000, 900 used and an event of
        // 150, 150 <= 100 fails. The subtraction form keeps the sum from overflowing.
        return pending.size() < maxQueued && (pending.isEmpty() || event.bytes <= maxBytes - bytes);
    }

    private void pump(long captured) {
        Flight flight;
        synchronized (this) {
            if (!active || captured != epoch) return;
            scheduled = false;
            // scheduled is cleared even when there is nothing to do, for example after a fallback
            // drained pending, so a later acknowledge or enqueue can post again.
            if (!inFlight.isEmpty() || pending.isEmpty()) return;
            flight = takeFlight();
        }
        send(flight);
    }

    private Flight takeFlight() {
        // Requires pending to be non-empty. pump checks this, and the fallback path runs only when
        // hasCapacity is false, which implies a non-empty deque. A member head starts a batch of
        // up to maxBatch consecutive member events; any other head travels alone.
        boolean memberBatch = batching && pending.peekFirst().isMember();
        List<Event> events = new ArrayList<>();
        long flightBytes = 0;
        while (!pending.isEmpty() && events.size() < (memberBatch ? maxBatch : 1)) {
            Event next = pending.peekFirst();
            boolean blocked = (memberBatch && !next.isMember())
                    || (!events.isEmpty() && next.bytes > maxBytes - flightBytes);
            if (blocked) break;
            events.add(pending.removeFirst());
            bytes -= next.bytes;
            flightBytes += next.bytes;
        }
        // sequence is never reset, so ids stay distinct across epochs.
        long id = ++sequence;
        inFlight.add(id);
        // Taking events frees capacity, so waiting producers are woken.
        notifyAll();
        return new Flight(Collections.unmodifiableList(events), memberBatch, session, epoch, id);
    }

    private void send(Flight flight) {
        synchronized (this) {
            // A flight taken before a reset or retire is dropped here undelivered.
            if (!active || flight.epoch != epoch || !inFlight.contains(flight.id)) return;
        }
        // Called outside the monitor, so the delivery may enqueue or acknowledge synchronously
        // without deadlock.
        delivery.deliver(flight.events, flight.memberBatch, flight.session, () -> acknowledge(flight.epoch, flight.id));
    }

    private void acknowledge(long captured, long id) {
        boolean schedule = false;
        long scheduleEpoch = 0;
        synchronized (this) {
            // Stale or repeated acknowledgements fall through: a second call finds the id already
            // removed.
            if (!active || epoch != captured || !inFlight.remove(id)) return;
            // The next pump is posted only when no flight remains outstanding, which keeps
            // delivery ordered.
            if (inFlight.isEmpty() && !pending.isEmpty() && !scheduled) {
                schedule = true;
                scheduled = true;
                scheduleEpoch = epoch;
            }
            notifyAll();
        }
        if (schedule) {
            long nextEpoch = scheduleEpoch;
            post.accept(() -> pump(nextEpoch));
        }
    }

    public synchronized int queuedCount() { return pending.size(); }
    public synchronized long queuedBytes() { return bytes; }
    public synchronized int inFlightCount() { return inFlight.size(); }
    public synchronized long mainFallbackCount() { return mainFallbackBatches; }
}
