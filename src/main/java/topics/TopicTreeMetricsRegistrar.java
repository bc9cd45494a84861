package topics;

/**
 * Bound as an eager singleton by ExecutorModule; no caller uses any member of it.
 */
public class TopicTreeMetricsRegistrar {
}
