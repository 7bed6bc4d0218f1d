/*
 * Hands out increasing ints from a shared atomic counter, so the first call returns 1.
 */
package com.bellelin.keeplivetrace.util;

import java.util.concurrent.atomic.AtomicInteger;

public class RandomUtil {
    static final AtomicInteger intGenerator = new AtomicInteger();
    public static int getInt() {
        return intGenerator.incrementAndGet();
    }

}
