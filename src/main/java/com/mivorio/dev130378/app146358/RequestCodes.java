/*
 * One process-wide atomic counter means concurrent callers still each get a distinct code,
 * starting at 1001.
 */
package com.mivorio.dev130378.app146358;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call, so they don't replace each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next()
    {
        return last.incrementAndGet();
    }
}
