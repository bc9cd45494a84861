/*
 * A compound-key request that carries a byte array value, a timestamp and an ifNewer flag, typed
 * AttributeStoreIfNewerRequest. It only holds these values, and no comparison against stored data
 * is made here.
 */
package attribute;

import attributestore.CompoundKey;

public class AttributeStoreIfNewerRequest extends AttributeRequest {

    private final byte[] value;

    private final long timestamp;

    private final boolean ifNewer;

    public AttributeStoreIfNewerRequest(CompoundKey key, byte[] value, long timestamp, boolean ifNewer) {
        super(key);
        this.value = value;
        this.timestamp = timestamp;
        this.ifNewer = ifNewer;
    }

    public byte[] getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIfNewer() {
        return ifNewer;
    }

    @Override
    public String getRequestType() {
        return "AttributeStoreIfNewerRequest";
    }
}
