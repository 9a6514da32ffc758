// Stand-in of the maker's annotation: marks an API kept for old callers.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
