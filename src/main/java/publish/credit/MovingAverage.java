/*
 * Keeps a running integer average over the most recent values in a fixed-size ring buffer, with
 * add and getAverage synchronized. add subtracts the slot being overwritten from a long running
 * sum, so each update costs the same regardless of window size.
 */
package publish.credit;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

/**
 * A moving average that can be used to calculate a average of the last x values
 *
 */
@ThreadSafe
public class MovingAverage {

    private final @NotNull int[] samples;

    /**
     * Grows by one per add until it reaches the window size, so the average divides only by the
     * slots actually used.
     */
    private int filled;
    private int index;
    private long sum;
    private int average;

    public MovingAverage(final int size) {
        this(size, 0);
    }

    /**
     * The size must be at least one; with zero, the add below fails on the array access. The
     * initial value counts as the first sample, so getAverage returns it right away.
     */
    public MovingAverage(final int size, final int initialValue) {
        samples = new int[size];
        index = 0;
        sum = 0;
        add(initialValue);
    }

    public synchronized void add(final int value) {
        if (filled < samples.length) {
            filled++;
        }

        sum -= samples[index];
        sum += value;

        samples[index] = value;
        index = (index + 1) % samples.length;

        // Truncating division. Example with size 3 and initial value 10: after adding 20, 30 and
        // 40, the 40 overwrites the 10, the sum is 90 and the average is 30.
        average = (int) (sum / filled);
    }

    public synchronized int getAverage() {
        return average;
    }
}
