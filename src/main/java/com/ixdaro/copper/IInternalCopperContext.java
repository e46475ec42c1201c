package com.ixdaro.copper;

import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.annotations.InternalApi;

/**
 * Internal sub-interface of {@link ICopperContext}.
 *
 * This interface allows to provide a {@link IWritablePivotStructure} to an {@link ICopperContext}.
 */
@InternalApi(since = "6.0.5")
public interface IInternalCopperContext extends ICopperContext {

	/**
	 * Updates the structure known by this context.
	 *
	 * @param structure the pivot structure.
	 */
	void updateStructure(IWritablePivotStructure structure);
}
