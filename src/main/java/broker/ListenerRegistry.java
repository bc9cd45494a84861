package broker;

/**
 * The registry of the broker's listeners, bound to {@link ListenerRegistryImpl}. It has no members, as no caller uses any.
 */
public interface ListenerRegistry {
}
