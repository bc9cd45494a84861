/*
 * A compound-key request carrying a byte array value as given, with no copy or null check, typed
 * AttributeStoreRequest.
 */
package attribute;

import attributestore.CompoundKey;

public class AttributeStoreRequest extends AttributeRequest {

    private final byte[] value;

    public AttributeStoreRequest(CompoundKey key, byte[] value) {
        super(key);
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String getRequestType() {
        return "AttributeStoreRequest";
    }
}
