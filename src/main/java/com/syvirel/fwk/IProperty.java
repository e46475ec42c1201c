package com.syvirel.fwk;

import java.util.List;

/**
 * A property reads (and writes) a value on target objects, following its expression.
 */
public interface IProperty extends IClone<IProperty> {

	/**
	 * @return The name of the property
	 */
	public String getName();

	/**
	 * @return The expression of the property
	 */
	public String getExpression();

	/**
	 * @return The chain of the simple properties that this property follows, from the root of its expression
	 */
	public List<? extends IProperty> getPropertyChain();

	/**
	 * @param target The target object
	 * @return The value of the property on the target
	 */
	public Object getValue(Object target);

	/**
	 * @param target The target object
	 * @param value The value to set on the target
	 */
	public void setValue(Object target, Object value);

}
