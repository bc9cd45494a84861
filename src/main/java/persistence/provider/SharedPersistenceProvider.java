/*
 * Binds FlowStore to FlowStoreImpl by returning the injected Provider<FlowStoreImpl>'s instance on
 * every get, with no state of its own; whether instances are reused depends on how FlowStoreImpl
 * is bound.
 */
package persistence.provider;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.flow.FlowStore;
import app.flow.FlowStoreImpl;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class SharedPersistenceProvider implements Provider<FlowStore> {

    @NotNull
    private final Provider<FlowStoreImpl> flowStore;

    @Inject
    SharedPersistenceProvider(final @NotNull Provider<FlowStoreImpl> flowStore) {
        this.flowStore = flowStore;
    }

    public @NotNull FlowStore getSharedPersistence() {
        return flowStore.get();
    }

    @Override
    public @NotNull FlowStore get() {
        return getSharedPersistence();
    }
}
