/*
 * Guice qualifier for fields, parameters and methods: a marked injection point gets the binding
 * declared with the same annotation.
 */
package app.guice.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Guice finds binding annotations by reflection, so without runtime retention this qualifier would
 * have no effect.
 */
@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SharedExecutor {
}
