/*
 * Calls a probe up to 1000 times, 10 ms apart, running the main looper's pending work before each
 * call so results posted there show. The first value that is neither null nor Boolean.FALSE is
 * returned, so a probe can answer with a boolean or with an object.
 */
package com.vm.shadowsocks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a worker thread's result shows, for ten seconds at most. */
public class Await {
    public static <T> T until(Callable<T> probe) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            // Boolean.TRUE and any non-null object end the wait; null and FALSE keep polling.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
