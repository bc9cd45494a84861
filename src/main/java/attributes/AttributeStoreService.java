package attributes;

import attributestore.AttributeStore;

/**
 * The cluster attribute store as a service of the injector: app/guice/modules/PersistenceModule
 * binds it to what attributestore.AttributeStoreProvider hands out.
 */
public interface AttributeStoreService extends AttributeStore {
}
