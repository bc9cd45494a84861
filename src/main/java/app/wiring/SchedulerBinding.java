/*
 * Guice binding annotation that qualifies the scheduled executor service bound in OverloadModule
 * and injected into GlobalOverloadProtection.
 */
package app.wiring;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SchedulerBinding {
}
