package app.connect.throttle;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.overload.api.OverloadLevel;

public class CostFunctions {

    /**
     * Computes the cost of an operation for a token bucket.
     * The cost function is defined as {@code base + level^exponent} as long as that function's result
     * remains below the cost cap, and the cost cap otherwise.
     *
     * @param baseCost The base cost for the operation if the overload protection is deactivated
     * @param level    The overload protection level
     * @param exponent The exponent to be used in the cost function
     * @param costCap  The maximum allowed cost for the token bucket
     * @return The cost associated with the pair {@code (cap, level)} or the cap, whichever is lower
     */
    public static long computeCost(
            final long baseCost,
            @NotNull final OverloadLevel level,
            final double exponent,
            final long costCap) {
        if (baseCost < 0) {
            throw new IllegalArgumentException("Base cost must not be negative");
        }
        if (costCap < 0) {
            throw new IllegalArgumentException("Cost cap must not be negative");
        }
        // Base 100, a level of value 4 and exponent 2 give min(cap, 116) = 116. The fraction is
        // truncated, and a level value of 0 with a positive exponent adds nothing.
        return (long) Math.min(costCap, baseCost + Math.pow(level.getValue(), exponent));
    }

    /**
     * Computes the effective rate of an operation for a token bucket.
     * The base rate is scaled by the base cost divided by the cost {@code base + level^exponent},
     * capped at {@code rate * base}.
     *
     * @param rate                 The base rate for the operation
     * @param baseDelay            The base cost for the operation if the overload protection is deactivated
     * @param overloadProtectionLevel    The overload protection level
     * @param exponent             The exponent to be used in the cost function
     * @return The rate adjusted to the overload protection level
     */
    public static long computeWaitCost(
            final double rate,
            final long baseDelay,
            @NotNull final OverloadLevel overloadProtectionLevel,
            final double exponent) {

        // Capping the cost at rate * baseDelay keeps the result at least 1. A rate below 1 or a
        // baseDelay of 0 makes the cap 0, and the division then throws.
        final long totalBackoff = computeCost(baseDelay, overloadProtectionLevel, exponent, (long) rate * baseDelay);

        // The cast applies to rate alone, so a fractional rate is truncated before multiplying.
        return (long) rate * baseDelay / totalBackoff;
    }
}
