// Stand-in for the uni-app runtime, which no registry serves: the annotation that marks a module
// method as callable from JS.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** true: the host calls the method on the UI thread; false: it returns its value to JS at once. */
    boolean uiThread() default true;
}
