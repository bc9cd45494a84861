package com.hivemq.bootstrap.ioc.lazysingleton;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One instance per injector, created on first use (never eagerly, unlike Guice's singletons in
 * production stage). Bound to {@link LazySingletonScope} by {@link LazySingletonModule}.
 */
@ScopeAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LazySingleton {
}
