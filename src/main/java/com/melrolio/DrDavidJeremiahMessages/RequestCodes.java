package com.melrolio.DrDavidJeremiahMessages;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent made with one stays apart from the others.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not handed out before in this process. */
    static int next() {
        // The first code is 1; codes repeat only after the int wraps past its maximum.
        return lastCode.incrementAndGet();
    }
}
