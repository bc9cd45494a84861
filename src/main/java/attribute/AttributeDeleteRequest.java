/*
 * A keyed request holding only a non-null compound key, typed as AttributeDeleteRequest.
 */
package attribute;

import attributestore.CompoundKey;

public class AttributeDeleteRequest extends AttributeRequest {

    public AttributeDeleteRequest(CompoundKey key) {
        super(key);
    }

    @Override
    public String getRequestType() {
        return "AttributeDeleteRequest";
    }

}
