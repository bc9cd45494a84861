package dashboard.metrics;

/**
 * The node's MQTT traffic gauges read at once: bytes and messages received and sent.
 */
public class GaugeStats {

    private volatile long bytesReceived;
    private volatile long bytesSent;
    private volatile long messagesReceived;
    private volatile long messagesSent;

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(final long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(final long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getMessagesReceived() {
        return messagesReceived;
    }

    public void setMessagesReceived(final long messagesReceived) {
        this.messagesReceived = messagesReceived;
    }

    public long getMessagesSent() {
        return messagesSent;
    }

    public void setMessagesSent(final long messagesSent) {
        this.messagesSent = messagesSent;
    }
}
