package app.cluster;

/**
 * Collects one bucket's online clients of one node; a suspected node answers with an empty
 * collection, as in {@link EmptyClientListCallback}.
 */
public class ClientInfoCollectorCallback extends EmptyClientListCallback {
}
