package de.drasaza.st.jmt.commons;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One counter for the whole JVM; the instrumented code draws the tracing count of every trace call
 * from it.
 */
public final class LockNumerator {

    private LockNumerator() {
    }

    private static final AtomicLong counter = new AtomicLong(0);

    public static long getAndIncrement() {
        return counter.getAndIncrement();
    }
}
