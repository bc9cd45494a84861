package matcher;

/**
 * Vector clocks by key: the clocks of a store that was created while the cluster was running.
 */
public class ClusterVectorClockStore<K> extends VectorClockStore<K> {
}
