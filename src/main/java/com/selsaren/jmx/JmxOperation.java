package com.selsaren.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a monitored JavaBean as an operation of its MBean.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxOperation {

	/**
	 * @return The name of the operation, or an empty string to use the name of the method
	 */
	String name() default "";

	/**
	 * @return The description of the operation
	 */
	String desc() default "";

	/**
	 * @return The names of the parameters of the operation, in order
	 */
	String[] params() default {};

}
