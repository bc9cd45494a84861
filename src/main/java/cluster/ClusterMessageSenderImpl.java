package cluster;

/**
 * Sends the extensions' cluster messages. It has no members, as no caller uses any.
 */
public class ClusterMessageSenderImpl implements ClusterMessageSender {
}
