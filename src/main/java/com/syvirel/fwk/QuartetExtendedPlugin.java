package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an extended plugin class, that the {@link Registry} instantiates and registers
 * for its interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPlugin {

	/**
	 * @return The interface of the types created by the plugin factories
	 */
	Class<?> intf();

	/**
	 * @return A description of the plugin
	 */
	String description() default "";
}
