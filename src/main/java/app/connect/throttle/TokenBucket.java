package app.connect.throttle;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

/**
 * A token bucket which can be used for traffic shaping.
 */
@ThreadSafe
public class TokenBucket {

    private long tokens;
    private final long capacity;
    private final long refillPeriod;
    private final long refillAmount;
    private long lastRefill;

    /**
     * Create a token bucket.
     *
     * @param burst        The maximum burst size of the bucket
     * @param refillAmount The number of tokens to refill in each interval
     * @param refillPeriod The interval in which to refill the bucket
     * @param refillStart  The start of the refilling, e.g. the current {@link System#nanoTime()}.
     */
    public TokenBucket(
            final long burst,
            final long refillAmount,
            final long refillPeriod,
            final long refillStart) {
        // Capacity is burst times refillAmount: burst 10 and 100 tokens per period give 1000. The
        // bucket starts full.
        capacity = burst * refillAmount;
        tokens = capacity;
        this.refillPeriod = refillPeriod;
        // Aligned to a period boundary, so refills fall on fixed ticks however irregular the calls
        // are.
        lastRefill = roundToPeriod(refillStart);
        this.refillAmount = refillAmount;
    }

    /**
     * Attempts to refill the token bucket and consume tokens.
     *
     * @param now  The current time, e.g. <code>System.nanoTime()</code>.
     * @param cost The cost for the operation to be executed in tokens.
     * @return Whether the tokens were successfully consumed.
     * The result is <code>true</code>, when the execution of the operation has been permitted and the tokens
     * were subtracted from the pool, <code>false</code> otherwise.
     */
    public synchronized boolean tryConsume(final long now, final long cost) {
        final long rounded = roundToPeriod(now);
        final long previousRefill = lastRefill;
        if (rounded > previousRefill) {
            // Refill up to the current tick
            lastRefill = rounded;
            // With a 20 ms period, lastRefill at 40 ms and now at 105 ms, rounded is 100 ms,
            // giving three ticks and 300 tokens. The 5 ms past the boundary count toward the next
            // tick.
            final long tick = (rounded - previousRefill) / refillPeriod;
            refill(tick * refillAmount);
        }
        return takeTokens(cost);
    }

    /**
     * Rounds a nanosecond time to the nearest smaller refill period.
     *
     * @param now The time count in nanoseconds.
     * @return The time rounded to the nearest smaller token-bucket refill interval.
     */
    private long roundToPeriod(final long now) {
        return now - (now % refillPeriod);
    }

    /**
     * Refills the bucket with a specified number of tokens.
     *
     * @param amount The amount of tokens to refill
     */
    private void refill(final long amount) {
        final long newTokens = tokens + amount;
        // newTokens < tokens catches long overflow after a long idle time; both cases clamp to
        // capacity.
        if (newTokens < tokens || newTokens > capacity) {
            tokens = capacity;
        } else {
            tokens = newTokens;
        }
    }

    /**
     * An atomic method to check for token availability and take tokens.
     *
     * @param cost The cost of the operation to execute
     * @return Whether to permit the execution of the operation.
     * A result of <code>true</code> implies that the operation was successful in acquiring the necessary tokens
     * and may proceed to perform the operation. <code>False</code> otherwise.
     */
    private synchronized boolean takeTokens(final long cost) {
        // All or nothing: a failed attempt removes no tokens.
        if (tokens >= cost) {
            tokens -= cost;
            return true;
        }
        return false;
    }

    public long getCapacity() {
        return capacity;
    }
}
