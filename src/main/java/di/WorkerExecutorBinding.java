/*
 * Guice binding annotation that marks the worker ListeningExecutorService; runtime retention lets
 * Guice read it at injection time.
 */
package di;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface WorkerExecutorBinding {
}
