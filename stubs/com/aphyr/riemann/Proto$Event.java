// Stand-in for the client library's protocol event, which is not fetched: the fields that the
// client and its callers read.
package com.aphyr.riemann;

public class Proto$Event {
    public final String service;
    public final String state;
    public final String description;

    public Proto$Event(String service, String state, String description) {
        this.service = service;
        this.state = state;
        this.description = description;
    }
}
