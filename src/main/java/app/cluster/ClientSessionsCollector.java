package app.cluster;

/**
 * Collects one bucket's offline clients of one node as PersistedClients; the conversion from an
 * older node's ClientInfoCollection and the empty answer of a suspected node are those of
 * {@link ClientSetQueryCallback}.
 */
public class ClientSessionsCollector extends ClientSetQueryCallback {
}
