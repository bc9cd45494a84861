package dashboard.metrics;

/**
 * One reading of a cumulative counter: the counter's value at a point in time (epoch millis).
 */
public class CounterSample {

    private final long timestamp;
    private final long value;

    public CounterSample(final long timestamp, final long value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CounterSample{timestamp=" + timestamp + ", value=" + value + '}';
    }
}
