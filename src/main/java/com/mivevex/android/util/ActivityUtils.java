/*
 * Hands out codes from two separate atomic counters, each starting at 10 and advancing per call,
 * so successive calls return 10, 11, 12.
 */
package com.mivevex.android.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ActivityUtils {
    private final static AtomicInteger requestCode = new AtomicInteger(10);
    private final static AtomicInteger responseCode = new AtomicInteger(10);

    public static int generateRequestCode() {
        return requestCode.getAndIncrement();
    }

    public static int generateResponseCode() {
        return responseCode.getAndIncrement();
    }
}
