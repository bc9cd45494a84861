/*
 * A keyed request naming a single primary key rather than a compound one, and its request name is
 * that key's string. Unlike AttributeRequest, the constructor makes no null check, so
 * getRequestName would throw on a null key.
 */
package attribute;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import attributestore.PrimaryKey;
import request.KeyedRequest;

public class AttributeRetrieveAttributeRequest implements KeyedRequest {

    private final PrimaryKey attributeKey;

    public AttributeRetrieveAttributeRequest(PrimaryKey attributeKey){
        this.attributeKey = attributeKey;
    }

    @Override
    public String getRequestType() {
        return "AttributeRetrieveAttributeRequest";
    }

    @Override
    public @NotNull String getRequestName() {
        return attributeKey.getKey();
    }

    public PrimaryKey getAttributeKey() {
        return attributeKey;
    }
}
