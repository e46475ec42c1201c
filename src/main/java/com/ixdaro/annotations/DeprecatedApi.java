package com.ixdaro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public API element as deprecated, with the version where it will be removed and the
 * reason of the deprecation.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface DeprecatedApi {

	/**
	 * @return The version in which the element will be removed
	 */
	String forRemoval();

	/**
	 * @return Why the element is deprecated, and what to use instead
	 */
	String rationale() default "";
}
