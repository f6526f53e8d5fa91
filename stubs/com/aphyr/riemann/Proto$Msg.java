// Stand-in for the client library's protocol message, which is not fetched: an answer's ok flag, a
// query, and the events that a message carries or an answer returns.
package com.aphyr.riemann;

import java.util.List;

public class Proto$Msg {
    public final Boolean ok;
    public final String query;
    public final List<Proto$Event> events;

    public Proto$Msg(Boolean ok, String query, List<Proto$Event> events) {
        this.ok = ok;
        this.query = query;
        this.events = events;
    }
}
