package matcher;

/**
 * Vector clocks by key: the clocks of a store that was created before the cluster started.
 */
public class LocalVectorClockStore<K> extends VectorClockStore<K> {
}
