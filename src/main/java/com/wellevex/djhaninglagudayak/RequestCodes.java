/*
 * Hands out increasing request codes from one counter shared by the whole process; the atomic
 * increment keeps threads from getting the same code.
 */
package com.wellevex.djhaninglagudayak;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes: PendingIntents with equal intents and the same code would be
 * merged, and one would overwrite the other's extras.
 */
public final class RequestCodes {

    /**
     * The first code handed out is 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
