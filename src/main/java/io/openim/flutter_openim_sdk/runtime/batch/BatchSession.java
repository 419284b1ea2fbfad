/*
 * Turns chunks from RawMessageBatch into map envelopes tagged with an epoch string and a sequence
 * number drawn from an AtomicLong supplied by the caller. Sessions built with the same counter
 * number their envelopes in one series, and each envelope call consumes exactly one number;
 * maxMessages and maxBytes are only stored here for callers to read.
 */
package io.openim.flutter_openim_sdk.runtime.batch;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds delivery envelopes for one account epoch, numbering them with a shared
 * contiguous ordinal and carrying the capacity limits used for its chunks.
 */
public final class BatchSession {
    /**
     * The counter belongs to the caller, so every session constructed with the same instance draws
     * from one sequence.
     */
    private final AtomicLong ordinal;
    public final String epoch;
    public final int maxMessages;
    public final int maxBytes;

    public BatchSession(String epoch, int maxMessages, int maxBytes,
                        AtomicLong ordinal) {
        this.epoch = epoch;
        this.maxMessages = maxMessages;
        this.maxBytes = maxBytes;
        this.ordinal = ordinal;
    }

    public Map<String, Object> envelope(String method, RawMessageBatch.Chunk chunk) {
        Map<String, Object> envelope = new HashMap<>();
        // getAndIncrement returns the value before incrementing, so a counter at 5 gives this
        // envelope 5 and leaves 6 for the next. Concurrent calls never receive the same number.
        long sequence = ordinal.getAndIncrement();
        envelope.put("protocolVersion", 1);
        envelope.put("accountEpoch", epoch);
        // For example, epoch "a" and sequence 5 give the deliveryId "a:5".
        envelope.put("deliveryId", epoch + ":" + sequence);
        envelope.put("deliveryOrdinal", sequence);
        envelope.put("eventKind", method);
        envelope.put("messageCount", chunk.count);
        envelope.put("utf8Bytes", chunk.bytes);
        envelope.put("payloadJson", chunk.json);
        return envelope;
    }
}
