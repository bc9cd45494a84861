package broker;

/**
 * Records the broker's metrics, bound to {@link MetricsRecorderImpl}. It has no members, as no caller uses any.
 */
public interface MetricsRecorder {
}
