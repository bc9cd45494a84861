/*
 * Configures Guice so that the LazySingleton annotation maps to LazySingletonScope. For each type
 * Guice encounters, each PostConstruct method found on that type or its superclasses runs on the
 * instance right after injection.
 */
package com.hivemq.bootstrap.ioc.lazysingleton;

import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.google.inject.TypeLiteral;
import com.hivemq.bootstrap.ioc.SingletonModule;

import javax.annotation.PostConstruct;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds the {@link LazySingleton} scope and calls each {@link PostConstruct} method once Guice has
 * injected its instance, neither of which plain Guice does.
 */
public class LazySingletonModule extends SingletonModule<Class<LazySingletonModule>> {

    public LazySingletonModule() {
        // The class itself is the key, so all instances are equal and Guice installs this module
        // once however often it is added.
        super(LazySingletonModule.class);
    }

    @Override
    protected void configure() {
        bindScope(LazySingleton.class, new LazySingletonScope());
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
                // Walks up the class chain and stops before Object, so annotated methods declared
                // on superclasses run too.
                for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (final Method method : c.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(PostConstruct.class)) {
                            // Lets private annotated methods be invoked.
                            method.setAccessible(true);
                            encounter.register((InjectionListener<I>) injectee -> invoke(method, injectee));
                        }
                    }
                }
            }
        });
    }

    private static void invoke(final Method method, final Object injectee) {
        try {
            method.invoke(injectee);
        } catch (final InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the thrown exception carries the method's own
            // failure as its cause.
            throw new IllegalStateException("@PostConstruct " + method + " failed", e.getCause());
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
