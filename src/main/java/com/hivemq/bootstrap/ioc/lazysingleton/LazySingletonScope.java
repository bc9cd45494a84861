package com.hivemq.bootstrap.ioc.lazysingleton;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Scopes;

/**
 * The scope behind {@link LazySingleton}: Guice's singleton scope, which creates the instance on
 * first request unless the binding is eager.
 */
public class LazySingletonScope implements Scope {

    @Override
    public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
        return Scopes.SINGLETON.scope(key, unscoped);
    }

    @Override
    public String toString() {
        return "LazySingleton";
    }
}
