package attribute;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import attributestore.CompoundKey;
import client.ClientRef;
import request.AbstractSequencedPayloadRequest;

/**
 * Sequenced replication of a stored value; its name is the key's primary key string.
 */
public class AttributeReplicateStoreRequest extends AbstractSequencedPayloadRequest {

    private final CompoundKey compoundKey;

    /**
     * Kept as passed, not copied, so later changes to the array show through getValue.
     */
    private final byte[] value;

    public AttributeReplicateStoreRequest(CompoundKey key, byte[] value, long sequenceNumber, ClientRef context) {
        super(sequenceNumber, context);
        this.compoundKey = key;
        this.value = value;
    }

    public CompoundKey getCompoundKey() {
        return compoundKey;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public @NotNull String getRequestName(){
        return compoundKey.getPrimaryKey().getKey();
    }


    @Override
    public String getRequestType() {
        return "AttributeReplicateStoreRequest";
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
