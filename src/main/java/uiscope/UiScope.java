package uiscope;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import app.ui.MainUi;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scopes a single object to a "UI instance". This means, instances are kept separate per UI instance.
 */
@ThreadSafe
public class UiScope<T> implements Scope {

    //****************************
    // Static
    //****************************

    @NotNull
    private static final UiScope<?> INSTANCE = new UiScope<>();

    //****************************
    // Variables
    //****************************

    @NotNull
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Key<T>, T>> instanceScopes;


    //****************************
    // Constructors
    //****************************

    public UiScope() {
        // Maps each instance key to its own binding-to-object map, so an object exists once per
        // binding and UI instance.
        this.instanceScopes = new ConcurrentHashMap<>();
    }

    //****************************
    // Runtime
    //****************************

    /**
     * Scopes a provider to one specific scope for the current instance key.
     */
    @Override
    @NotNull
    public <U> Provider<U> scope(@NotNull final Key<U> key, @NotNull final Provider<U> provider) {
        return new ScopedProvider<>(this, key, provider);
    }

    /**
     * Provides the object specific for this scope.
     */
    @NotNull
    public synchronized T provideScoped(@NotNull final Provider<T> provider,
                                        @NotNull final Key<T> key,
                                        @NotNull final Long instanceKey) {
        T t;
        // An unknown instance key gets a new scope here, so objects can be provided even if
        // ensureScope was never called.
        final ConcurrentHashMap<Key<T>, T> scope = getOrCreateScope(instanceKey);

        // The method is synchronized, so this check-then-put cannot create two objects for one
        // binding and instance. The provider runs while the scope's lock is held. A null from the
        // provider makes put throw NullPointerException.
        t = scope.get(key);
        if (t == null) {
            t = provider.get();
            scope.put(key, t);
        }
        return t;
    }

    public synchronized boolean hasScopeFor(final MainUi ui) {
        // Throws NullPointerException if the UI has no instance key yet.
        return containsScope(Objects.requireNonNull(ui.getInstanceKey()));
    }

    synchronized void ensureScope(@NotNull final Long instanceKey) {
        if (!containsScope(instanceKey)) {
            createScope(instanceKey);
        }
    }

    @NotNull
    synchronized ConcurrentHashMap<Key<T>, T> getOrCreateScope(@NotNull final Long instanceKey) {
        // createScope runs only when no scope exists. All callers hold the lock, so an existing
        // scope is never replaced.
        return Objects.requireNonNullElseGet(this.instanceScopes.get(instanceKey), () -> createScope(instanceKey));
    }

    private boolean containsScope(@NotNull final Long instanceKey) {
        return this.instanceScopes.containsKey(instanceKey);
    }

    private ConcurrentHashMap<Key<T>, T> createScope(@NotNull final Long instanceKey) {
        final ConcurrentHashMap<Key<T>, T> newInstanceScope = new ConcurrentHashMap<>();
        this.instanceScopes.put(instanceKey, newInstanceScope);
        return newInstanceScope;
    }

    /**
     * Removes the scope and all instances contained in it for the given session instance key.
     *
     * @return the amount of remaining scopes
     */
    public synchronized int removeScope(@NotNull final Long instanceKey) {
        // Removing an unknown key does nothing. The returned count lets a caller detect that the
        // last scope is gone.
        this.instanceScopes.remove(instanceKey);
        return this.instanceScopes.size();
    }

    //****************************
    // Static Getter
    //****************************

    /**
     * Can be used to get the instance of this scope.
     */
    @NotNull
    public static @SuppressWarnings("unchecked") UiScope<?> getInstance() {
        // Shared by SessionUiProvider and UiScopeModule, so both work on the same map of scopes.
        return UiScope.INSTANCE;
    }

    //****************************
    // Other
    //****************************


    /**
     * Removes all instance scopes.
     */
    public synchronized void clearScopes() {
        // Later lookups create fresh objects for every instance key.
        this.instanceScopes.clear();
    }
}
