/*
 * Computes one int from eight static seed values through a fixed chain of products and XORs, and
 * caches it in a static field. After the first call to getChecksum, later calls return the stored
 * value without recomputing.
 */
package model;

import com.hivemq.extension.sdk.api.annotations.Nullable;

public class Checksum {

    private static int seedA = 132;
    private static int seedB = 2;
    private static int seedC = 2;
    private static int seedD = 3;
    private static int seedE = 5;
    private static int seedF = 1321;
    private static int seedG = 3;
    private static int seedH = 107;

    private static @Nullable Integer cachedChecksum = null;


    /**
     * Derives a fixed value from the seeds; computed once and cached.
     */
    public static int getChecksum() {

        if (cachedChecksum == null) {
            // Multiplication binds tighter than XOR, so this reads (computeE*computeD) ^
            // (seedH*seedG) ^ seedA ^ computeB.
            cachedChecksum = computeE() * computeD() ^ multiply(seedH, seedG) ^ seedA ^ computeB();
        }

        return cachedChecksum;
    }

    private static int computeB() {

        return seedB * seedB * seedB * computeC() * seedD * (seedA + seedE);
    }

    private static int computeC() {

        return seedB * seedB * seedB * seedD;
    }

    private static int multiply(final int a, int b) {

        return b * a;
    }

    private static int computeD() {

        return seedE * seedF;
    }

    private static int computeE() {

        return seedB * seedC * seedD;
    }
}
