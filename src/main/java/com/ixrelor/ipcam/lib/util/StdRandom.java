package com.ixrelor.ipcam.lib.util;

import java.util.Random;

public class StdRandom {
    private static final Random random = new Random();

    /** A random int from a (inclusive) to b (exclusive). */
    public static synchronized int uniform(int a, int b) {
        return a + random.nextInt(b - a);
    }
}
