/*
 * Base for attribute requests keyed by a compound key. The constructor rejects a null key, and the
 * request name is the key string of that key's primary part.
 */
package attribute;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import attributestore.CompoundKey;
import request.KeyedRequest;

public abstract class AttributeRequest implements KeyedRequest {


    private final CompoundKey compoundKey;


    protected AttributeRequest(CompoundKey key){
        // This throws a NullPointerException at construction, so getRequestName and getKey never
        // meet a null key.
        Preconditions.checkNotNull(key, "compoundKey must not be null");
        this.compoundKey = key;
    }

    public CompoundKey getCompoundKey() {
        return compoundKey;
    }

    @Override
    public @NotNull String getRequestName(){
        return compoundKey.getPrimaryKey().getKey();
    }

    /** The same key as {@link #getCompoundKey()}. */
    public CompoundKey getKey() {
        return getCompoundKey();
    }
}
