package net.mivorio.dev710560.app829175;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that intents that
 * differ only in their extras don't match each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
