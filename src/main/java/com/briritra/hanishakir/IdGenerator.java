/*
 * Counts up by one from the clock, in seconds, taken when the class loads; a run that starts t
 * seconds after another stays clear of the earlier run's codes if that run issued fewer than t.
 */
package com.briritra.hanishakir;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call. Seeded from the clock, since pending
 * intents outlive the process and a restarted app must not reuse their codes.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
