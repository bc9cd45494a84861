/*
 * Marks types or methods with an optional text value, empty by default; it is kept in class files
 * but not at runtime, and is inherited by subclasses of an annotated class.
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
@Inherited
public @interface Described {

    String value() default "";

}
