package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin value class, that the {@link Registry} instantiates with its public constructor
 * without argument and adds to the plugin of its interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetPluginValue {

	/**
	 * @return The interface of the plugin that the value belongs to
	 */
	Class<?> intf();
}
