/*
 * Adds one ClientRef payload to a sequenced request; getPayload, getClientRef and getVectorClock
 * all return that same stored reference.
 */
package request;

import client.ClientRef;

public abstract class AbstractSequencedPayloadRequest extends AbstractSequencedRequest {
    private final ClientRef payload;

    protected AbstractSequencedPayloadRequest(long sequenceNumber, ClientRef payload) {
        super(sequenceNumber);
        this.payload = payload;
    }

    public ClientRef getPayload() {
        return payload;
    }

    public ClientRef getClientRef() {
        return payload;
    }

    public ClientRef getVectorClock() {
        return payload;
    }
}
