/*
 * Guice provider wrapper that finds the current UI instance key and lets UiScope return or create
 * the object stored under that key. The key comes from CurrentInstance, which SessionUiProvider
 * sets while a UI is being created, or else from the current MainUi. A key that disagrees with the
 * current UI's own key aborts with ScopeException.
 */
package uiscope;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import app.ui.MainUi;

/**
 * Provider implementation that makes sure that the scope is passed to the scoping logic.
 */
class ScopedProvider<T> implements Provider<T> {

    //****************************
    // Variables
    //****************************
    @NotNull
    private final UiScope<T> scope;
    @NotNull
    private final Key<T> key;
    @NotNull
    private final Provider<T> delegate;

    //****************************
    // Constructor
    //****************************

    ScopedProvider(@NotNull final UiScope scope, @NotNull final Key<T> key, @NotNull final Provider<T> delegate) {
        this.scope = scope;
        this.key = key;
        this.delegate = delegate;
    }

    //****************************
    // Runtime
    //****************************

    /**
     * Delegates to the current scope for providing the object.
     */
    @Override
    @NotNull
    public T get() {
        Long instanceKey;

        instanceKey = CurrentInstance.get(Long.class);
        final MainUi ui = (MainUi) UI.getCurrent();

        if (ui == null && instanceKey == null) {
            throw new ScopeException("UI and instanceKey are null.");
        } else if (instanceKey == null) {
            instanceKey = ui.getInstanceKey();
            if (instanceKey == null) {
                throw new ScopeException("instanceKey is null and cannot be obtained from the UI.");
            }
        }
        // For example, if CurrentInstance holds 5 but the current UI reports 4 or null, this
        // throws instead of handing out objects from key 5's scope.
        if (ui != null && !instanceKey.equals(ui.getInstanceKey())) {
            throw new ScopeException("The UI and its instanceKey have got out of sync.");
        }

        return this.scope.provideScoped(this.delegate, this.key, instanceKey);
    }
}
