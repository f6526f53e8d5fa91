// Stand-in for the client library's base client, which is not fetched. No server runs:
// sendRecvMessage answers in-process, keeping the events sent and returning them to a query. Each
// call to another method goes through this, so that a fn mapped in a proxy is the one used.
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public abstract class AbstractRiemannClient implements Cloneable {
    private final List<Proto.Event> kept = new ArrayList<>();
    private volatile boolean connected;
    private RiemannScheduler scheduler;

    /**
     * Only sets a flag, where the library's transports open a connection to a server.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    // Nothing is buffered, so there is nothing to flush.
    public void flush() {
    }

    /**
     * Answers in-process: a non-null query returns every kept event with the query text unused,
     * and ok is always true; the library's client sends the message to a Riemann server, which
     * filters events by the query.
     */
    public Proto.Msg sendRecvMessage(Proto.Msg msg) {
        synchronized (kept) {
            if (msg.query != null)
                return new Proto.Msg(true, null, new ArrayList<>(kept));
            kept.addAll(msg.events);
            return new Proto.Msg(true, null, List.of());
        }
    }

    public Proto.Msg sendMaybeRecvMessage(Proto.Msg msg) {
        return sendRecvMessage(msg);
    }

    public void sendEvents(List events) {
        sendMaybeRecvMessage(new Proto.Msg(null, null, events));
    }

    public void sendEvents(Proto.Event[] events) {
        sendEvents(Arrays.asList(events));
    }

    public Boolean sendEventsWithAck(List events) {
        return sendRecvMessage(new Proto.Msg(null, null, events)).ok;
    }

    public Boolean sendEventsWithAck(Proto.Event[] events) {
        return sendEventsWithAck(Arrays.asList(events));
    }

    public List query(String query) {
        return sendRecvMessage(new Proto.Msg(null, query, null)).events;
    }

    public IPromise aSendRecvMessage(Proto.Msg msg) {
        return async(() -> sendRecvMessage(msg));
    }

    public IPromise aSendMaybeRecvMessage(Proto.Msg msg) {
        return async(() -> sendMaybeRecvMessage(msg));
    }

    public IPromise aSendEventsWithAck(List events) {
        return async(() -> sendEventsWithAck(events));
    }

    public IPromise aSendEventsWithAck(Proto.Event[] events) {
        return async(() -> sendEventsWithAck(events));
    }

    private static IPromise async(Supplier<Object> call) {
        return CompletableFuture.supplyAsync(call)::join;
    }

    public void sendException(String error, Throwable exception) {
        event().service(error).state("error").description(Objects.toString(exception, null)).send();
    }

    public EventDSL event() {
        return new EventDSL(this);
    }

    public synchronized RiemannScheduler scheduler() {
        if (scheduler == null)
            scheduler = new RiemannScheduler();
        return scheduler;
    }

    public ScheduledFuture every(long interval, Runnable fn) {
        return every(0, interval, TimeUnit.SECONDS, fn);
    }

    public ScheduledFuture every(long interval, RiemannScheduler.Task fn) {
        return every(0, interval, TimeUnit.SECONDS, fn);
    }

    public ScheduledFuture every(long interval, TimeUnit unit, Runnable fn) {
        return every(0, interval, unit, fn);
    }

    public ScheduledFuture every(long interval, TimeUnit unit, RiemannScheduler.Task fn) {
        return every(0, interval, unit, fn);
    }

    public ScheduledFuture every(long initialDelay, long interval, Runnable fn) {
        return every(initialDelay, interval, TimeUnit.SECONDS, fn);
    }

    public ScheduledFuture every(long initialDelay, long interval, RiemannScheduler.Task fn) {
        return every(initialDelay, interval, TimeUnit.SECONDS, fn);
    }

    public ScheduledFuture every(long initialDelay, long interval, TimeUnit unit, RiemannScheduler.Task fn) {
        return every(initialDelay, interval, unit, () -> fn.run(this));
    }

    public ScheduledFuture every(long initialDelay, long interval, TimeUnit unit, Runnable fn) {
        return scheduler().every(initialDelay, interval, unit, fn);
    }

    // A shallow copy: a cloned proxy keeps the same fns.
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
