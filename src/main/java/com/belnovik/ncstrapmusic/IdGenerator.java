/*
 * Counts up atomically from 1000, so the first code is 1001 and concurrent callers each get a
 * different one.
 */
package com.belnovik.ncstrapmusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other request of this process has.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
