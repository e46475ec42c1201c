package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.IIntersectable;

import java.io.Serializable;
import java.util.Map;

/**
 * All applicative value managed by the IQueryManager (this is the context pattern).
 *
 */
public interface IContextSnapshot extends IContextValueStore, IIntersectable<IContextSnapshot>, Serializable {

	/**
	 * Returns a map of all contexts that contained in the current sub snapshot.
	 *
	 * @return the map of all context values.
	 */
	Map<Class<? extends IContextValue>, IContextValue> getContextValues();

	/** {@inheritDoc} */
	@Override
	IContextSnapshot intersect(IContextSnapshot rhs);

	/**
	 * Tells if the snapshot is empty, i.e. contains no {@link IContextValue} .
	 *
	 * @return true if the snapshot contains no context value
	 */
	boolean isEmpty();

}
