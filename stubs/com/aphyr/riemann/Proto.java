// Stand-in for the client library's protocol classes, which are not fetched: an event with the
// fields that the client and its callers read, and a message with an answer's ok flag, a query, and
// the events that it carries or an answer returns.
package com.aphyr.riemann;

import java.util.List;

/**
 * Public fields and a constructor here; protobuf-generated messages instead use builders and
 * getters.
 */
public final class Proto {
    public static class Event {
        public final String service;
        public final String state;
        public final String description;

        public Event(String service, String state, String description) {
            this.service = service;
            this.state = state;
            this.description = description;
        }
    }

    public static class Msg {
        public final Boolean ok;
        public final String query;
        public final List<Event> events;

        public Msg(Boolean ok, String query, List<Event> events) {
            this.ok = ok;
            this.query = query;
            this.events = events;
        }
    }
}
