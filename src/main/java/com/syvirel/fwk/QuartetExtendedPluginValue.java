package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an implementation class, for which the {@link Registry} adds a factory under the given key
 * to the extended plugin of its interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPluginValue {

	/**
	 * @return The interface of the extended plugin that the implementation belongs to
	 */
	Class<?> intf();

	/**
	 * @return The key of the implementation
	 */
	String key();
}
