package com.ixdaro.activepivot.core.intf.internal.structure;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;

/**
 * Read side of a cube; IWritablePivotStructure extends it with write operations.
 */
public interface IPivotStructure {
	/**
	 *
	 * @return a description of the cube, based on the current structure.
	 */
	IActivePivotDescription toDescription();
}
