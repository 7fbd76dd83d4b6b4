/*
 * Codes come from one shared atomic counter, so concurrent callers get distinct values: 1001, then
 * 1002, and so on.
 */
package nl.brinebex.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so PendingIntents made for different purposes never replace each other.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    public static int next() {
        return counter.incrementAndGet();
    }
}
