/*
 * Bounded random numbers from one shared Random.
 */
package com.fl.saas.common.util;

import java.util.Random;

public class RandomUtils {

    private static final Random RANDOM = new Random();

    /**
     * 0 ≤ result &lt; bound; 0 when bound ≤ 0.
     */
    public static int getRandomInt(int bound) {
        // A bound of 0 or less returns 0 instead of letting nextInt throw.
        return bound > 0 ? RANDOM.nextInt(bound) : 0;
    }

    /**
     * min ≤ result &lt; max; min when max ≤ min.
     */
    public static int getRandomInt(int min, int max) {
        // min 3 and max 7 give 3 to 6. When max is not above min, min comes back, so (5, 5) gives
        // 5.
        return max > min ? min + RANDOM.nextInt(max - min) : min;
    }

    public static boolean getRandomBoolean() {
        return RANDOM.nextBoolean();
    }
}
