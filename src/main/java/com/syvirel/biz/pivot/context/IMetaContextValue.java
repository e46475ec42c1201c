package com.syvirel.biz.pivot.context;

import java.util.Map;

/**
 * Interface to implement by an {@link IContextValue} to change other context values during the propagation of the context.
 */
public interface IMetaContextValue extends IContextValue{

	/**
	 * Changes other context values.
	 * @param attachedValues all other attached values
	 */
	void alter(Map<Class<? extends IContextValue>, IContextValue> attachedValues);

}
