package cluster;

/**
 * Sends the extensions' cluster messages, bound to {@link ClusterMessageSenderImpl}. It has no members, as no caller uses any.
 */
public interface ClusterMessageSender {
}
