package broker;

/**
 * The broker's metrics recorder. It has no members, as no caller uses any.
 */
public class MetricsRecorderImpl implements MetricsRecorder {
}
