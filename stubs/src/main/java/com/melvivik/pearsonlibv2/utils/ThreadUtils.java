package com.melvivik.pearsonlibv2.utils;

/**
 * Stand-in for the outside utility library's ThreadUtils: only the member the SDK calls.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps without a checked exception; an interrupt ends the sleep early and stays set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
