package broker;

/**
 * The broker's listener registry. It has no members, as no caller uses any.
 */
public class ListenerRegistryImpl implements ListenerRegistry {
}
