/*
 * Converts activity events to and from a pipe-delimited text form, one event per line. serialize
 * and parse form a round trip for single records, and serializeAll and parseAll apply them to
 * newline-joined lists. parse drops records it cannot accept, so parseAll keeps only valid
 * activity events.
 */
package app.event;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Event {

    /**
     * The only type value parse accepts; records with any other type are discarded.
     */
    public static final int TYPE_ACTIVITY = 1;

    private final String payload;

    private Event(int type, long timestamp, String label, String payload) {
        this.type = type;
        this.timestamp = timestamp;
        this.label = label;
        this.payload = payload;
    }

    private final int type;
    private final long timestamp;
    private final String label;

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    protected int getType() {
        return type;
    }

    // Format: type|timestamp|label|payload
    public String serialize() {
        return getType() + "|" + getTimestamp() + "|" + getLabel() + "|" + getPayload();
    }

    public String getPayload() {
        return payload;
    }

    public static Event parse(String string) {
        // The separator is quoted because a bare | is regex alternation, and the limit of 4 keeps
        // later pipes in the payload, so "1|1000|open|a|b" gives label "open" and payload "a|b".
        String[] split = string.split(Pattern.quote("|"), 4);
        if (split.length == 0) {
            return null;
        }

        int type = 0;

        try {
            type = Integer.parseInt(split[0]);
        } catch (NumberFormatException e) {
            return null;
        }

        // Unknown types return null before the field count is checked.
        if (type != TYPE_ACTIVITY) {
            return null;
        }

        if (split.length != 4) {
            return null;
        }

        long timestamp = Long.parseLong(split[1]);
        String label = split[2];
        String payload = split[3];

        return new Event(type, timestamp, label, payload);
    }

    public static List<Event> parseAll(String stringEvents) {
        // Each line is parsed on its own, and lines that parse to null, such as blank ones, are
        // skipped rather than failing the whole list.
        String[] strings = stringEvents.split("\n");

        List<Event> events = new ArrayList<Event>();

        for (String string : strings) {
            Event event = Event.parse(string);

            if (event != null) {
                events.add(event);
            }
        }

        return events;
    }

    public static String serializeAll(Iterable<Event> eventList) {
        StringBuilder builder = new StringBuilder();

        for (Event event : eventList) {
            String serialized = event.serialize();
            // A newline inside a record would split it into two lines on parse, so the whole call
            // fails instead.
            if (serialized.contains("\n")) {
                throw new RuntimeException("Event string contains a newline.");
            }

            builder.append(serialized);
            builder.append("\n");
        }

        // The trailing separator is dropped, so two events give "a\nb".
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

}
