package com.valdania.b2c.utils;

public class RuntimeUtils {
    /**
     * Share of the maximum heap that must still be available.
     */
    private static final long FREE_SHARE = 4;

    /**
     * True while at least a quarter of the maximum heap can still be allocated. Callers run
     * System.gc() when this is false, before building a large bitmap.
     */
    public static boolean hasEnoughMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        return available >= runtime.maxMemory() / FREE_SHARE;
    }
}
