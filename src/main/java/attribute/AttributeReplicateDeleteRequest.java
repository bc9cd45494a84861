package attribute;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import attributestore.CompoundKey;
import client.ClientRef;
import request.AbstractSequencedPayloadRequest;

/**
 * Sequenced replication of a delete. Unlike AttributeRequest, the key is not null-checked.
 */
public class AttributeReplicateDeleteRequest extends AbstractSequencedPayloadRequest {
    private final CompoundKey compoundKey;

    public AttributeReplicateDeleteRequest(CompoundKey key, long sequenceNumber, ClientRef context) {
        super(sequenceNumber, context);
        this.compoundKey = key;
    }

    public CompoundKey getCompoundKey() {
        return compoundKey;
    }

    /**
     * A null key surfaces here as a NullPointerException, not at construction.
     */
    @Override
    public @NotNull String getRequestName(){
        return compoundKey.getPrimaryKey().getKey();
    }


    @Override
    public String getRequestType() {
        return "AttributeReplicateDeleteRequest";
    }

    /** The time of the change: the sequence number it was sent with. */
    public long getTimestamp() {
        return getSequenceNumber();
    }

    /** The vector clock of the change: the payload it was sent with. */
    public ClientRef getVersion() {
        return getPayload();
    }
}
