package com.hivemq.bootstrap.ioc;

import com.google.inject.AbstractModule;

import java.util.Objects;

/**
 * A module that Guice installs once per injector however often it is installed: two modules are
 * equal when their keys are equal.
 */
public abstract class SingletonModule<T> extends AbstractModule {

    private final T key;

    protected SingletonModule(final T key) {
        this.key = key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SingletonModule && Objects.equals(key, ((SingletonModule<?>) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
