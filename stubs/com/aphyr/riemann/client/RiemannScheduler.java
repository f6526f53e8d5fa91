// Stand-in for the client library's scheduler, which is not fetched: runs tasks at a fixed rate on
// daemon threads, so a program still exits.
package com.aphyr.riemann.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RiemannScheduler {
    public interface Task {
        void run(AbstractRiemannClient client);
    }

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledFuture every(long initialDelay, long interval, TimeUnit unit, Runnable fn) {
        return pool.scheduleAtFixedRate(fn, initialDelay, interval, unit);
    }
}
