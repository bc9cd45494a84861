package matcher;

/**
 * Vector clocks by key: the clocks of a store that was created while the cluster was running.
 */
public class SessionInfo<K> extends VectorClockStore<K> {
}
