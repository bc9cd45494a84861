package attribute;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import attributestore.KeyedItemBundle;
import client.ClientRef;
import request.AbstractSequencedPayloadRequest;

/**
 * Sequenced replication of a whole KeyedItemBundle; its name is the bundle's primary key string.
 */
public class AttributeReplicationRequest extends AbstractSequencedPayloadRequest {

    private final KeyedItemBundle replicationRequest;

    /**
     * The bundle is not null-checked; a null one fails in getRequestName.
     */
    public AttributeReplicationRequest(KeyedItemBundle replicationRequest, long sequenceNumber, ClientRef context) {
        super(sequenceNumber, context);
        this.replicationRequest = replicationRequest;
    }

    public KeyedItemBundle getReplicationRequest() {
        return replicationRequest;
    }

    @Override
    public @NotNull String getRequestName(){
        return replicationRequest.getPrimaryKey().getKey();
    }


    @Override
    public String getRequestType() {
        return "AttributeReplicationRequest";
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
