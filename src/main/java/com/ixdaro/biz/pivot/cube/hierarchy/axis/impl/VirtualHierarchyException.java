package com.ixdaro.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

/**
 * An exception for a virtual hierarchy.
 */
public class VirtualHierarchyException extends IxdaRoRuntimeException {

	/**
	 * Constructor for an exception saying that a given operation cannot be used with a virtual
	 * hierarchy
	 *
	 * @param operationDescription The description of the performed operation
	 * @param hierarchyInfo The info on the virtual hierarchy
	 */
	public VirtualHierarchyException(String operationDescription, IHierarchyInfo hierarchyInfo) {
		// Produces, for example, "Adding a formatter is not allowed for the virtual hierarchy H in
		// dimension D". The hierarchy info and its dimension info must be non-null.
		super(
			String.format(
				"%s is not allowed for the virtual hierarchy %s in dimension %s",
				operationDescription,
				hierarchyInfo.getName(),
				hierarchyInfo.getDimensionInfo().getName()
			)
		);
	}
}
