/*
 * Declares a description annotation that is kept at runtime. It can be placed on methods, fields
 * and other annotation types.
 */
package app.annotations;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies a description for the annotated member.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Allowing ANNOTATION_TYPE lets other annotations carry a description themselves.
        ElementType.METHOD,
        ElementType.FIELD,
        ElementType.ANNOTATION_TYPE
})
public @interface Described {

    /**
     * @return the description
     */
    @NotNull String value();

}
