// Stand-in for the client library's event builder, which is not fetched: sets an event's fields and
// sends it through its client's sendEvents.
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto;

/**
 * Only three fields here; the library's EventDSL also sets host, metric and tags.
 */
public class EventDSL {
    private final AbstractRiemannClient client;
    private String service;
    private String state;
    private String description;

    public EventDSL(AbstractRiemannClient client) {
        this.client = client;
    }

    public EventDSL service(String service) {
        this.service = service;
        return this;
    }

    public EventDSL state(String state) {
        this.state = state;
        return this;
    }

    public EventDSL description(String description) {
        this.description = description;
        return this;
    }

    public void send() {
        client.sendEvents(new Proto.Event[] {new Proto.Event(service, state, description)});
    }
}
