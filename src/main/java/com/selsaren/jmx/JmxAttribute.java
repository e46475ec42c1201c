package com.selsaren.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of a monitored JavaBean as an attribute of its MBean.
 * <p>
 * The name of the attribute is the name of the getter without its <code>get</code> or
 * <code>is</code> prefix.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxAttribute {

	/**
	 * @return The description of the attribute
	 */
	String desc() default "";

}
