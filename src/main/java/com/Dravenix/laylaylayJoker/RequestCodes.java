package com.Dravenix.laylaylayJoker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on each call, so PendingIntents made with them are never
 * reused for one another.
 */
final class RequestCodes {
    private static final AtomicInteger sNext = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Codes start at 1000 and stay distinct across threads until the int wraps past its
        // maximum.
        return sNext.getAndIncrement();
    }
}
