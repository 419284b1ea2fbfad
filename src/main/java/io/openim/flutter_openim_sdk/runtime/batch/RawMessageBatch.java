/*
 * Scans the top-level array of a JSON text by hand and returns each element as its exact source
 * substring, then packs those substrings into chunks limited by element count and UTF-8 size.
 * messages checks only brackets, quotes, escapes, commas and that every element starts with '{';
 * scalar values inside the objects are not validated. chunks takes the list that messages returns,
 * and each Chunk rebuilds an array text from its slice.
 */
package io.openim.flutter_openim_sdk.runtime.batch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a JSON-array batch into raw object slices and groups them into bounded
 * chunks. It validates only the array/object structure; each element is kept as
 * an opaque JSON slice.
 */
public final class RawMessageBatch {

    public static final class Chunk {
        public final String json;
        public final int count;
        public final int bytes;
        public final boolean oversized;

        /**
         * json joins with bare commas, so bytes is 2 for the brackets, plus the sum of the element
         * sizes, plus count minus 1 for the commas. This is the same sum that chunks tracks in
         * currentBytes.
         */
        public Chunk(List<String> values, int maximumBytes) {
            this.json = "[" + String.join(",", values) + "]";
            this.count = values.size();
            this.bytes = bytes(json);
            // When the chunk comes from chunks, this can be true only for a one-element chunk
            // whose element alone is larger than maximumBytes minus the two brackets.
            this.oversized = bytes > maximumBytes;
        }
    }

    public static List<String> messages(String json) {
        if (json == null) throw new IllegalArgumentException("null batch");
        int position = 0;
        int length = json.length();
        while (position < length && Character.isWhitespace(json.charAt(position))) position++;
        if (position == length || json.charAt(position++) != '[') {
            throw new IllegalArgumentException("array required");
        }
        List<String> values = new ArrayList<>();
        boolean first = true;
        while (true) {
            while (position < length && Character.isWhitespace(json.charAt(position))) position++;
            // The ']' test comes before the comma test, so "[]" returns an empty list. A trailing
            // comma, as in "[{},]", fails later with "object required".
            if (position < length && json.charAt(position) == ']') {
                position++;
                break;
            }
            if (!first) {
                // Input that ends before the closing bracket also fails here: "[{}" reaches this
                // check with no characters left.
                if (position == length || json.charAt(position++) != ',') {
                    throw new IllegalArgumentException("comma required");
                }
                while (position < length && Character.isWhitespace(json.charAt(position))) position++;
            }
            first = false;
            if (position == length || json.charAt(position) != '{') {
                throw new IllegalArgumentException("object required");
            }
            int start = position;
            // A stack of open brackets. The first character pushed is the element's own '{', and
            // each closer must pop its matching opener.
            ArrayDeque<Character> opening = new ArrayDeque<>();
            boolean string = false;
            boolean escaped = false;
            while (position != length) {
                char character = json.charAt(position++);
                // Inside a string, brackets are ignored. A backslash marks the next character as
                // escaped, so \" does not end the string.
                if (string) {
                    if (escaped) escaped = false;
                    else if (character == '\\') escaped = true;
                    else if (character == '"') string = false;
                } else if (character == '"') string = true;
                else if (character == '{' || character == '[') opening.push(character);
                else if (character == '}' || character == ']') {
                    if (opening.isEmpty() || opening.pop() != (character == '}' ? '{' : '[')) {
                        throw new IllegalArgumentException("unbalanced JSON");
                    }
                }
                // The stack empties only when the brace matching the element's first '{' is read,
                // so the slice runs from that brace to its closer inclusive. For example, in
                // [{"a":[1]} , {}] the first slice is {"a":[1]}.
                if (opening.isEmpty() && !string) {
                    values.add(json.substring(start, position));
                    break;
                }
            }
            // Reached when the input ends inside an element, because the scan loop stopped without
            // its break.
            if (!opening.isEmpty() || string) {
                throw new IllegalArgumentException("unfinished object");
            }
        }
        while (position < length && Character.isWhitespace(json.charAt(position))) position++;
        if (position != length) {
            throw new IllegalArgumentException("trailing data");
        }
        return values;
    }

    public static int bytes(String string) {
        return string.getBytes(StandardCharsets.UTF_8).length;
    }

    public static List<Chunk> chunks(List<String> values, int maximumMessages, int maximumBytes) {
        // maximumBytes must be at least 2 so that the brackets alone fit.
        if (maximumMessages < 1 || maximumBytes < 2) {
            throw new IllegalArgumentException("limits");
        }
        List<Chunk> chunks = new ArrayList<>();
        List<String> current = new ArrayList<>();
        // The two bracket bytes are counted before any element is added.
        int currentBytes = 2;
        for (String value : values) {
            int valueBytes = bytes(value);
            // The first element of a chunk is never refused, so a chunk is never empty. For
            // example, with a limit of 10, a current "{}" (currentBytes 4) and a next element of 7
            // bytes, 4+1+7=12 exceeds 10 and the chunk is closed. The 1L widens the sum to long so
            // it cannot overflow int.
            boolean wouldOverflow = !current.isEmpty()
                    && (current.size() == maximumMessages
                    || currentBytes + 1L + valueBytes > maximumBytes);
            if (wouldOverflow) {
                chunks.add(new Chunk(current, maximumBytes));
                // The Chunk has already joined the list into its json string, so clearing and
                // reusing current does not alter it.
                current.clear();
                currentBytes = 2;
            }
            currentBytes += (current.isEmpty() ? 0 : 1) + valueBytes;
            current.add(value);
        }
        // An empty input list yields an empty chunk list.
        if (!current.isEmpty()) {
            chunks.add(new Chunk(current, maximumBytes));
        }
        return chunks;
    }
}
