/*
 * Runtime-visible method annotation that names a Hook subclass as the handler, plus an optional
 * description that defaults to empty.
 */
package annotations;

import hooks.Hook;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Handles {

    Class<? extends Hook> handler();

    String description() default "";

}
