package request;

/**
 * A keyed request carrying a sequence number that is fixed at construction.
 */
public abstract class AbstractSequencedRequest implements KeyedRequest {
    private final long sequenceNumber;

    protected AbstractSequencedRequest(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * The sequence number, which orders the request like a timestamp.
     */
    public long getTimestamp() {
        return sequenceNumber;
    }
}
