package attributestore;

import com.google.common.collect.ImmutableSet;

/**
 * An item bundle together with the primary key it belongs to.
 */
public class KeyedItemBundle extends ItemBundle {
    /**
     * ItemBundle does not override equals, so bundles compare by identity.
     */
    private final PrimaryKey primaryKey;

    public KeyedItemBundle(final PrimaryKey primaryKey, final ImmutableSet<VersionedAttribute> items) {
        super(items);
        this.primaryKey = primaryKey;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }
}
