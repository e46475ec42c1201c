package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.store.structure.graph.IStructureKey;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link IStructureKey} of a regular pivot, identified by the pivot id.
 *
 */
@EqualsAndHashCode
@ToString
public class PivotKey implements IStructureKey {

	/** The pivot id */
	protected final String pivotId;

	/**
	 * Creates the key of a pivot.
	 *
	 * @param pivotId the pivot id
	 */
	public PivotKey(String pivotId) {
		this.pivotId = pivotId;
	}

}
