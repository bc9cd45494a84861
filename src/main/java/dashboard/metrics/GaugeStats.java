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

    /*
     * The collector (GaugeStatsCollector) fills the four readings in the order of the gauges it
     * reads: current = bytes received, peak = bytes sent, minimum = messages received, maximum =
     * messages sent.
     */

    public void setCurrent(final long value) {
        setBytesReceived(value);
    }

    public void setPeak(final long value) {
        setBytesSent(value);
    }

    public void setMinimum(final long value) {
        setMessagesReceived(value);
    }

    public void setMaximum(final long value) {
        setMessagesSent(value);
    }
}
