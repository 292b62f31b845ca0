// Stand-in for the LitePal library, written for this app: per-field column options.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** SQL default of the column ("true"/"false" become 1/0 for booleans; "" is an empty-text default). */
    String defaultValue() default "";

    /** true: the field is not stored. */
    boolean ignore() default false;
}
