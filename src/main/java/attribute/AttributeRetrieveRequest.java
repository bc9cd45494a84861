/*
 * A keyed request holding only a non-null compound key, typed AttributeRetrieveRequest.
 */
package attribute;

import attributestore.CompoundKey;

public class AttributeRetrieveRequest extends AttributeRequest {

    public AttributeRetrieveRequest(CompoundKey key) {
        super(key);
    }

    @Override
    public String getRequestType() {
        return "AttributeRetrieveRequest";
    }
}
